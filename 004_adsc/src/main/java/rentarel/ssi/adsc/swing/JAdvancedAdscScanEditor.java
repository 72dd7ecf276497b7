/*
 * A panel that edits two scan properties, the Dezinger flag and BinMode, and keeps them in step
 * with a ScanWorkspace in both directions. setModel moves the listener from the old scan to the
 * new one, sets the widgets' enabled state from the scan's editable flag, and copies the values
 * into the widgets. User actions write values back with setProperty. Two flags stop changes from
 * echoing back: the widget listeners ignore events raised while modelToGui sets the widgets, and
 * scanChanged ignores value events raised while the panel itself is writing to the scan.
 */
package rentarel.ssi.adsc.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.swing.ScanView;
import rentarel.ssi.corex.singlextal.swing.Utilities;
import rentarel.ssi.instrument.BinMode;

public class JAdvancedAdscScanEditor //Edits scan's Advanced attributes
    extends JPanel 
    implements ScanView
{
  
  //These aren't in a resource bundle, aren't localizable.
  public static final String DEZINGER_PROPERTY = "Dezinger";        //$NON-NLS-1$
  /**
   * JAdscScheduleEditor also uses this name to look up the validator that supplies the bin-mode
   * choices.
   */
  public static final String BIN_MODE_PROPERTY = "BinMode";         //$NON-NLS-1$

  protected ScanWorkspace scan;
  /**
   * True only while modelToGui is copying scan values into the widgets.
   */
  protected boolean updatingGui = false;
  /**
   * True only around the setProperty calls made by the widget listeners.
   */
  protected boolean updatingModel = false;
  
  protected final JCheckBox dezinger;
  protected final JComboBox binMode;

  /**
   * One shared instance is registered for all three property names, so setModel can remove exactly
   * the listener it added.
   */
  protected final PropertyChangeListener scanListener =
    new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) { scanChanged(e); }
    };
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public JAdvancedAdscScanEditor(BinMode[] binModes) {
    dezinger = new JCheckBox(DEZINGER_PROPERTY);
    binMode = new JComboBox(binModes);
    dezinger.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // Events raised while modelToGui sets the widgets are ignored, so values read from the
        // scan are not written straight back to it.
        if (updatingGui) return;
        assert scan != null;
        // The flag is raised before the write, so if the scan fires its change event during
        // setProperty, scanChanged skips reloading the widgets.
        updatingModel = true;
        // The boolean is boxed to a Boolean here, and modelToGui casts it back to a Boolean.
        scan.setProperty( DEZINGER_PROPERTY, dezinger.isSelected() );
        updatingModel = false;
      }
    });
    binMode.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // JComboBox.setSelectedItem fires an action event, so without this guard every modelToGui
        // call would write BinMode back to the scan.
        if (updatingGui) return;
        assert scan != null;
        updatingModel = true;
        // The selected item is one of the BinMode values passed to the constructor.
        scan.setProperty( BIN_MODE_PROPERTY, binMode.getSelectedItem() );
        updatingModel = false;
      }
    });
    this.setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
    
    // Zero-based cells with 5-pixel margins around preferred-size cells: "1 3" puts the checkbox
    // in column 1 of the second content row, and "1 5" puts the bin-mode panel in the third; row 1
    // stays empty.
    this.setLayout( new TableLayout( new double[][] {
        {5, TableLayout.PREFERRED, TableLayout.PREFERRED, 
            TableLayout.PREFERRED, 5},
            {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                TableLayout.PREFERRED, 5} } ) );
    add( dezinger, "1 3" ); //$NON-NLS-1$

    final JLabel binModeLabel = new JLabel( "Bin mode:" );
    // Linking the label lets the B mnemonic move focus to the combo box.
    binModeLabel.setLabelFor( binMode );
    add( Utilities.createPanel( binModeLabel, binMode ), "1 5" );//$NON-NLS-1$
    
    dezinger.setMnemonic( (int)'D' );
    binModeLabel.setDisplayedMnemonic( (int)'B' );
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public void setModel( ScanWorkspace scan ) {
    // The listener is detached from the previous scan first, so edits to that scan no longer reach
    // this panel.
    if (this.scan != null) {
      this.scan.removePropertyChangeListener( DEZINGER_PROPERTY, scanListener );
      this.scan.removePropertyChangeListener( BIN_MODE_PROPERTY, scanListener );
      this.scan.removePropertyChangeListener( "editable", scanListener );  //$NON-NLS-1$
    }
    this.scan = scan;
    // A null model disables both widgets; they keep their last values because modelToGui is not
    // called.
    setEditable( scan != null && scan.isEditable() );
    if (scan != null) {
      // The listener is attached before the values are copied in, so a change made after this
      // point is not missed.
      scan.addPropertyChangeListener( DEZINGER_PROPERTY, scanListener );
      scan.addPropertyChangeListener( BIN_MODE_PROPERTY, scanListener );
      this.scan.addPropertyChangeListener( "editable", scanListener);  //$NON-NLS-1$
      modelToGui( scan );
    }
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public JComponent getComponent() {
    return this;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public void setEditable( boolean state ) {
    dezinger.setEnabled( state );
    binMode.setEnabled( state );
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  protected void modelToGui( ScanWorkspace scan ) {
    assert scan != null;
    updatingGui = true;
    // Throws if the scan's Dezinger value is null or not a Boolean.
    dezinger.setSelected( 
        ((Boolean)scan.getProperty(DEZINGER_PROPERTY)).booleanValue() );
    // A value that is not among the combo's items leaves the current selection unchanged.
    binMode.setSelectedItem( scan.getProperty(BIN_MODE_PROPERTY) );
    updatingGui = false;
}

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  private void scanChanged( PropertyChangeEvent e ) {
    // A change to the editable flag only toggles the enabled state and does not reload any values.
    if (e.getPropertyName().equals("editable")) {    //$NON-NLS-1$
      setEditable( scan.isEditable() );
    } else {
      // Skips changes the panel itself is writing, so the widget the user just changed is not
      // reset mid-edit.
      if (updatingModel) return;
      modelToGui( scan );
    }
  }
  
  
}

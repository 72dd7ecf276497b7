/*
 * A radio-button panel for choosing which goniometers an InitModel initializes (all, crystal or
 * detector), and for producing the matching script. modelToGui selects the radio mapped to the
 * model's device, both at construction and on every model property change. guiToModel writes the
 * selected radio's device back into the model; getScript and the Initialize button both call it
 * before asking the model for its script. createView wraps the panel in NormalPanel, which adds
 * the Initialize button and evaluates the script on a TclThread.
 */
package rentarel.ssi.adsc.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import rentarel.ssi.adsc.InitModel;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Scriptable;

public class JInstrInitPanel extends JPanel implements Scriptable {

  /**
   * A client-property key that ties each radio button to the device it stands for, so guiToModel
   * can read the device from the selected button.
   */
  private final static String DEVICE_PROPERTY = "Device"; //$NON-NLS-1$
  
  private final InitModel model;
  /**
   * Maps each InitModel.Device to its radio button; modelToGui looks buttons up here.
   */
  private final HashMap radioByDevice = new HashMap();
  
  InstanceButtonGroup buttonGroup;
  /**
   * initPanel and initButton are built in every instance, but only NormalPanel adds them to the
   * layout, so a plain JInstrInitPanel shows no Initialize button.
   */
  private final JPanel initPanel;
  private final JButton initButton;


  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public static JComponent createView( 
      final InitModel model, final TclThread tclThread )
  {
    return new NormalPanel( model, tclThread );
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public JInstrInitPanel() {
    // Uses a newly constructed InitModel.
    this( new InitModel() );
  }

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public JInstrInitPanel( InitModel model ) {
    this.model = model;
    
    final JPanel innerPanel = new JPanel();
    innerPanel.setLayout( new BoxLayout( innerPanel, BoxLayout.Y_AXIS ) );
    buttonGroup = new InstanceButtonGroup();
    final JRadioButton allButton = new JRadioButton( "All goniometers" );
    // Each device needs a map entry, a client property and group membership; a device left out of
    // the map makes modelToGui throw.
    radioByDevice.put( InitModel.Device.ALL, allButton );
    allButton.putClientProperty( DEVICE_PROPERTY, InitModel.Device.ALL );
    innerPanel.add( allButton );
    buttonGroup.add( allButton );

    final JRadioButton crysButton = new JRadioButton( "Crystal goniometer" );
    radioByDevice.put( InitModel.Device.CRYS_GONIO, crysButton  );
    crysButton.putClientProperty( DEVICE_PROPERTY, InitModel.Device.CRYS_GONIO );
    innerPanel.add( crysButton );
    buttonGroup.add( crysButton );

    final JRadioButton detButton = new JRadioButton( "Detector goniometer" );
    radioByDevice.put( InitModel.Device.DET_GONIO, detButton  );
    detButton.putClientProperty( DEVICE_PROPERTY, InitModel.Device.DET_GONIO );
    innerPanel.add( detButton );
    buttonGroup.add( detButton );
    
    setLayout( new BorderLayout() );
    add( innerPanel, BorderLayout.CENTER );
    final Border emptyBorder = BorderFactory.createEmptyBorder( 3, 3, 3, 3 );
    final Border etchedBorder = BorderFactory.createEtchedBorder();
    setBorder( emptyBorder );
    
    initButton = new JButton( "Initialize" );
    initPanel = new JPanel( new FlowLayout(FlowLayout.RIGHT) );
    initPanel.add( initButton );
    
    // Selecting a radio before the listener is added means a button in the group is already
    // selected when guiToModel first runs.
    modelToGui();
    this.model.addPropertyChangeListener( new PropertyChangeListener() {
      // The listener reacts to any model property change by re-selecting the radio for the current
      // device.
      public void propertyChange( PropertyChangeEvent evt ) {
        modelToGui();
      }});
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  private void modelToGui() {
    // A device with no radio button is treated as an error rather than ignored.
    if (radioByDevice.get( model.getDevice() ) == null) {
      throw new RuntimeException( 
          "Unknown device type: " + model.getDevice() ); //$NON-NLS-1$
    }
    ((AbstractButton)radioByDevice.get(model.getDevice())).setSelected( true );
  }

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  // Copies the state of the GUI into the model.
  private void guiToModel() {
    // A new model is built from the current one, given the selected device, and then written back
    // with putAll rather than by setting the device on this.model directly.
    final InitModel newModel = new InitModel( this.model );
    newModel.setDevice( 
        (InitModel.Device)buttonGroup.getSelectedButton().getClientProperty(
            DEVICE_PROPERTY ) );
    this.model.putAll( newModel );
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public String getScript() {
    // Syncing first makes the script reflect the radio currently selected, even if the model was
    // not updated beforehand.
    guiToModel();
    return model.getScript();
  }

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public InitModel getModel() { return model; }

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  private static class NormalPanel extends JValidatingPanel {
    private final JInstrInitPanel initView;

    public NormalPanel( 
        InitModel model, final TclThread tclThread )
    {
      super( "Initialize" );

      // NormalPanel reaches into the new panel's private initPanel, initButton, model and
      // guiToModel, which Java allows because it is nested in JInstrInitPanel.
      initView = new JInstrInitPanel( model );
      
      initView.add( initView.initPanel, BorderLayout.SOUTH );
      initView.initButton.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          // The script is generated only after the GUI state has been copied into the model.
          initView.guiToModel();
          tclThread.eval(
              initView.model.getScript(),
              this );
        }});
      
      this.add( initView );
      // Registers the Initialize button and the "xtal" busy-state type with the inherited
      // warningSupport, the same pair that JManualGonio and SetColumn register.
      this.warningSupport.addComponent( initView.initButton );
      this.warningSupport.addBusyStateType( "xtal" );  //$NON-NLS-1$
    }    
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  //A class that provides a button group that has access to its members.
  private static class InstanceButtonGroup extends ButtonGroup {
    public InstanceButtonGroup() {}
    
    /**
     * ButtonGroup.getSelection returns only a ButtonModel, so this walks the group's protected
     * buttons collection and stops at the first selected button; it returns null if none is
     * selected.
     */
    public AbstractButton getSelectedButton() {
      AbstractButton result = null;
      for (Iterator i=buttons.iterator(); i.hasNext() && result==null; ) {
        AbstractButton current = (AbstractButton)i.next();
        if (current.isSelected()) result = current;
      }
      return result;
    }
    
  };
}

/*
 * A panel with one button that hands the goniometer over to physical control. On a click it sends
 * a ManualMovement instrument action with Mode true, opens a modal dialog, and once the dialog
 * closes sends the same action with Mode false. Both commands go through the shared TclThread. The
 * button is registered with the inherited warningSupport along with the "xtal" busy-state type.
 */
package rentarel.ssi.adsc.swing;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.instrument.InstrTclParams;

public class JManualGonio extends JValidatingPanel {

  private final TclThread tclThread;
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public JManualGonio( TclThread tclThread ) {
    super( "Manual Goniometer" ); 
    this.setLayout( new FlowLayout() );
    this.tclThread = tclThread;
    final JButton resetButton = new JButton( "Manually control goniometer" );
    resetButton.setToolTipText( "Temporarily disable software control of goniometer and enable physical control" );
    resetButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) { buttonClicked(); }
    });
    add( resetButton );
    
    warningSupport.addBusyStateType( "xtal" );  //$NON-NLS-1$
    warningSupport.addComponent( resetButton );
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  private void buttonClicked() {
    // A single params object carries both commands, which differ only in the Mode value.
    InstrTclParams params;

    params = new InstrTclParams();
    params.setAction( "ManualMovement" );  //$NON-NLS-1$
    params.setAsync( true );
      
    //set manual mode to on
    params.putBoolean( "Mode", true ); //$NON-NLS-1$
    // The command that turns manual mode on is passed to the TclThread before the dialog opens.
    tclThread.eval( params.toString(), this );
    
    //When the user clicks ok, turn manual mode off
    JOptionPane.showMessageDialog(
        SwingUtilities.getRoot( this ), 
        "Click OK when done manually controlling the goniometer." );
    // Because the dialog is modal, this line runs only after the dialog is dismissed, whether by
    // OK or by closing the window.
    params.putBoolean( "Mode", false );
    tclThread.eval( params.toString(), this );
  }
}

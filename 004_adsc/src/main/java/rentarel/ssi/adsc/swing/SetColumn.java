/*
 * Supplies a "Define" button for each axis row of a hardware-state editor. The button tells the
 * instrument that an axis is at the editor's move-to value without moving it. getCell builds the
 * button, or no cell at all for Z and 2Theta, and attaches a Listener. After the user confirms,
 * the Listener builds a SetHardwarePositions command whose parameter names are built from the
 * goniometer type and axis type, and runs it on the TclThread while waiting for the result. On
 * success it requests the instrument parameters; on failure it shows the error in a dialog.
 */
package rentarel.ssi.adsc.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.instr.MoveHardwareModel;
import rentarel.ssi.corex.instr.swing.HardwareStateColumn;
import rentarel.ssi.corex.instr.swing.JHardwareStateEditor;
import rentarel.ssi.instrument.InstrTclParams;

//The column that lets the user set positions
public class SetColumn implements HardwareStateColumn {
  private final TclThread tclThread;
  /**
   * Chooses the parameter-name prefix: only DETECTOR gives "Det", and every other value gives
   * "Crys".
   */
  private final GonioType type;
  private final MoveHardwareModel model;
  
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public SetColumn( MoveHardwareModel model, TclThread tclThread, GonioType type ) {
    this.tclThread = tclThread;
    this.type = type;
    this.model = model;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public JComponent getCell(
      Object forVal, JHardwareStateEditor editor, WarningSupport outerWarningSupport )
  {
    // The check is only an assert, so with assertions disabled a value that is not an Axis fails
    // with a ClassCastException on the next line.
    assert forVal instanceof Axis;
    final Axis axis = (Axis)forVal;
    // Returns no cell for these two axes. The name match is case-sensitive, unlike the Z filter in
    // JAdscScheduleEditor.
    if (axis.getName().equals( "Z" ) || axis.getName().equals( "2Theta" ))  //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    
    final JButton define = new JButton("Define");  //$NON-NLS-1$
    define.setToolTipText("Tell software where "  //$NON-NLS-1$
        + forVal.toString() + " actually is");
    define.addActionListener( new Listener(define, axis, editor) );
    
    // Each cell gets its own WarningSupport, composed with the editor's outer one and with the
    // "xtal" busy-state type added.
    final WarningSupport warningSupport = new WarningSupport();
    warningSupport.addComposite( outerWarningSupport );
    warningSupport.addBusyStateType( "xtal" );  //$NON-NLS-1$
    warningSupport.addComponent( define );
    
    return define;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  private class Listener implements ActionListener {
    private final Axis axis;
    private final JHardwareStateEditor editor;
    private final JButton define;
    
    public Listener(
        JButton define, Axis axis, JHardwareStateEditor editor ) 
    {
      this.define = define;
      this.axis = axis;
      this.editor = editor;
    }
    
    public void actionPerformed( ActionEvent e ) {
      final Component parent = SwingUtilities.getRoot(define);
      // The message reads the current and move-to positions from the editor at click time, so it
      // shows whatever the user has entered in the move-to field.
      int result = JOptionPane.showConfirmDialog(
          parent,
          "<html>" + "The software thinks that <b>" + axis.getName()   //$NON-NLS-1$ //$NON-NLS-2$
          + "</b> is currently at <b>" + editor.getCurPosition(axis)   //$NON-NLS-1$
          + "</b>.  Changing this value to " + editor.getMoveTo(axis)  //$NON-NLS-1$
          + " will not physically move " //$NON-NLS-1$
          + "the goniometer.  Rather, it will " //$NON-NLS-1$
          + "override the software's current position." //$NON-NLS-1$
          + "<br>Before clicking " //$NON-NLS-1$
          + "'yes' you must be sure that " + axis.getName() + "'s actual" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          + " physical value is " + editor.getMoveTo(axis) + ".<br><br>"  //$NON-NLS-1$ //$NON-NLS-2$
          + "Are you sure you want to override <b>" + axis.getName() + "</b> to be <b>"   //$NON-NLS-1$ //$NON-NLS-2$
              + editor.getMoveTo(axis) + "</b>?" + "</html>",  //$NON-NLS-1$ //$NON-NLS-2$
          "Change",   //$NON-NLS-1$
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE );
      // Any answer other than Yes, including closing the dialog, sends nothing.
      if (result != JOptionPane.YES_OPTION)
        return;
      
      String gonio = "Crys";  //$NON-NLS-1$
      if (type == GonioType.DETECTOR)
        gonio = "Det";  //$NON-NLS-1$
      
      // Any axis type other than Axis.TRANS is treated as rotation.
      String rotOrTrans = "Rot";  //$NON-NLS-1$
      if( axis.getType().equals( Axis.TRANS ) ) {
        rotOrTrans = "Trans"; //$NON-NLS-1$
      }
      
      final String commandName = "SetHardwarePositions";  //$NON-NLS-1$
      final InstrTclParams params = new InstrTclParams();
      params.setAction( commandName  );
      // For example, a detector rotation axis gives NumDetRotAxes=1, DetRotAxisNames and
      // DetRotAxisPositions, while a crystal translation axis gives NumCrysTransAxes and the
      // matching Crys names.
      params.putInt( "Num" + gonio + rotOrTrans + "Axes", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
      // The axis name sent to the instrument comes from axis.toString(), while the dialog shows
      // axis.getName().
      params.putString( gonio + rotOrTrans + "AxisNames", axis.toString() ); //$NON-NLS-1$
      params.putString(  //$NON-NLS-1$
          gonio + rotOrTrans + "AxisPositions", editor.getMoveTo(axis) );  //$NON-NLS-1$
      // Synchronous, so the error state can be checked as soon as the event has been processed.
      params.setAsync(false);

      final TclEvalEvent ev = new TclEvalEvent(
          tclThread,
          this,
          params.toString() );
      // Waits for the event to be processed before hadError and getErrorMessage are read.
      tclThread.queueEventAndWait( ev );
      if (ev.hadError())
        JOptionPane.showMessageDialog( parent, ev.getErrorMessage() );
      else
        tclThread.eval( "Instrument Action = GetInstrumentParameters", this );
    }
  }
}

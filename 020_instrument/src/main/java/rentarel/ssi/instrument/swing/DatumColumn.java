/*
 * Supplies the "Datum" column of a hardware state editor, with one button per axis. Clicking a
 * button builds an InstrTclParams command for that axis, whose names depend on whether the
 * goniometer is the detector or the crystal and whether the axis translates or rotates. The
 * command is queued on the shared TclThread from a new background thread. On error it shows the
 * message; otherwise it asks the instrument for its parameters again.
 */
package rentarel.ssi.instrument.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.instr.swing.HardwareStateColumn;
import rentarel.ssi.corex.instr.swing.JHardwareStateEditor;
import rentarel.ssi.instrument.InstrTclParams;

/**
 * Create cells for datuming axes.
 * @see JHardwareStateEditor
 *
 */
public class DatumColumn implements HardwareStateColumn
{
	private final TclThread tclThread;
	private final GonioType type;
	
	public DatumColumn (TclThread thread, GonioType type)
	{
		this.tclThread = thread;
		this.type = type;
	}

	public JComponent getCell (Object o, JHardwareStateEditor editor,
							   WarningSupport warningSupport) 
	{
		// The assert is checked only when assertions are enabled; otherwise a non-Axis object
		// fails at the cast below.
		assert o instanceof Axis;
		JButton move = new JButton ("Datum");
		move.setToolTipText("Datum " + o.toString());
		move.addActionListener(new Listener (move, (Axis) o, editor));
		// The button is registered with Status under the "xtal" key, the same key JAttenuator uses
		// for its buttons.
		Status.addBusyComponent("xtal", move);
		return move;
	}

	private class Listener implements ActionListener
	{
		private final Axis axis;
		private final JButton move;
		private final JHardwareStateEditor editor;

		public Listener (JButton move, Axis axis, JHardwareStateEditor editor)
		{
			this.move = move;
			this.axis = axis;
			this.editor = editor;
		}

		public void actionPerformed(ActionEvent e) {
			// For example, a detector goniometer with a translation axis named X gives action
			// DatumDet, NumDetTransAxes=1, DetTransAxisNames=X and DetTransAxisPositions=0. The
			// crystal with a rotation axis gives DatumCrys and CrysRot keys.
			String gonio = "Crys";
			if (type == GonioType.DETECTOR)
				gonio = "Det";
			String axtype = "Rot";
			if (axis.getType().equals(Axis.TRANS))
				axtype = "Trans";
			
			InstrTclParams params = new InstrTclParams ();
			params.setAction("Datum" + gonio);
			params.putInt ("Num"+gonio+axtype+"Axes", 1);
			params.putString(gonio+axtype+"AxisNames", axis.toString());
			params.putString(gonio+axtype+"AxisPositions", "0");
			params.setAsync(false);					
			final TclEvalEvent ev = new TclEvalEvent (tclThread, this, params.toString());

			// Waiting for the queued event happens on this separate thread, not the Swing event
			// thread that delivered the click.
			Thread t = new Thread ("DatumColumn") {
				public void run ()
				{
					tclThread.queueEventAndWait(ev);
					if (ev.hadError())
						JOptionPane.showMessageDialog (SwingUtilities.getRoot(move),
													   ev.getErrorMessage());
					else {
						// refresh the instrument parameters after datuming
						tclThread.eval("Instrument Action = GetInstrumentParameters", this);
					}
				}
			};
			t.start();
		}
	}
}

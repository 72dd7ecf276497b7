/*
 * Supplies a Move button for each piece of the hardware state editor. Pressing it reads the
 * editor's move-to text for that piece and asks the model to set that position on a new thread,
 * reporting rejected moves as Status error messages.
 */
package rentarel.ssi.corex.instr.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.instr.MoveHardwareModel;
import rentarel.ssi.corex.instr.StringPosition;

public class MoveColumn implements HardwareStateColumn {
	private final MoveHardwareModel model;
	
	public MoveColumn(MoveHardwareModel model) {
		this.model = model;
	}
	
	public JComponent getCell(Object piece, JHardwareStateEditor jhse, WarningSupport ws) {
		final JButton move = new JButton("Move");
		move.setToolTipText("Move " + piece.toString());
		move.addActionListener(new Listener(move, piece, jhse));
		
		// The button is added to a new WarningSupport that composes the row's warning support and
		// declares the "xtal" busy state type.
		WarningSupport own = new WarningSupport();
		own.addComposite(ws);
		own.addBusyStateType("xtal");
		own.addComponent(move);
		
		return move;
	}
	
	private class Listener implements ActionListener {
		private final Object piece;
		private final JHardwareStateEditor jhse;
		private final JButton move;
		
		public Listener(JButton move, Object piece, JHardwareStateEditor pce) {
			this.move = move;
			this.piece = piece;
			this.jhse = pce;
		}
		
		@Override
		public void actionPerformed(ActionEvent actionevent) {
			//move off the event thread
			Thread busyThread = new Thread("Move Column") {
				public void run() {
					try {
						model.setPosition(piece, new StringPosition(jhse.getMoveTo(piece)));
					} catch (IllegalArgumentException iae) {
						Status.dispatchMessage(iae.getMessage(), "Error");
					} catch (IllegalStateException iae2) {
						Status.dispatchMessage(iae2.getMessage(), "Error");
					}
				}
			};
			busyThread.start();
		}
		
	}

	
}

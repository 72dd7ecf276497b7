/*
 * Builds a read-only table of each model piece's name, current position and optional units, with
 * an optional underlined header row. The constructor builds a TableLayout grid and creates one
 * name label and one position label per piece. It then registers a model listener whose property
 * name selects the piece by matching name-label text, and whose new value replaces that piece's
 * position text.
 */
package rentarel.ssi.corex.instr.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.instr.MoveHardwareModel;

public class JHardwareState extends JPanel {
	protected final JLabel[] nameLabels, positionLabels;
	protected final MoveHardwareModel model;
	
	public JHardwareState(MoveHardwareModel model) {
		this(model, false);
	}
	
	public JHardwareState(MoveHardwareModel model, boolean showHeader) {
		this.model = model;
		final Object[] pieces = model.getPieces();
		final int NUM_PIECES = pieces.length,
			spacing = 2;
		final double[][] size = new double[2][];
		{
			//columns: pad, name, spacing, position, spacing, units, pad
			size[0] = new double[] {
				0.0,
				0.5,
				spacing,
				0.4,
				spacing,
				0.1,
				0.0
				};
			
			
			// Rows are pad, header, then a spacing and a data row per piece, then pad; for 3
			// pieces that is 9 entries, each data row taking 0.8/3 of the height, and without a
			// header both the header row and first spacing are zero.
			size[1] = new double[(NUM_PIECES + 1) * 2 + 1];
			size[1][0] = 0.0;
			size[1][1] = showHeader ? 0.2 : 0.0;
			for(int i = 2; i < size[1].length - 2; i += 2) {
				size[1][i] = i == 2 && !showHeader ? 0.0 : spacing;
				size[1][i + 1] = 0.8 / NUM_PIECES;
			}
			size[1][size[1].length - 1] = 0.0;
		}
		setLayout(new TableLayout(size));
		nameLabels = new JLabel[NUM_PIECES];
		positionLabels = new JLabel[NUM_PIECES];
		for (int i = 0; i < NUM_PIECES; i++) {
			nameLabels[i] = new JLabel(pieces[i].toString());
			positionLabels[i] = new JLabel(model.getPosition(pieces[i]).toString());
			// Piece i sits in row 3 + 2i, which are the data rows built above; column 1 holds the
			// name, 3 the position and 5 the units.
			add(nameLabels[i], "1 " + (3 + i * 2) + " c c");
			add(positionLabels[i], "3 " + (3 + i * 2) + " c c");
			final String units = model.getUnits(pieces[i]);
			if (units != null)
				add(new JLabel(units), "5 " + (3 + i * 2) + " l c");
		}
		model.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				//get which piece moved
				String changed = evt.getPropertyName();
				//show its new position
				setPosition(changed, evt.getNewValue().toString());
			}
		});
		
		if(showHeader) {
			add(new JLabel("<html><u>Name</u></html>"), "1 1 c c");
			add(new JLabel("<html><u>Current Pos.</u></html>"), "3 1 c c");
		}
	}
	
	/**
	 * Matches the name against each label's text, which is the piece's toString, so the first
	 * label with that text wins; no match throws IllegalArgumentException.
	 */
	void setPosition(String pieceName, String newPosition) {
		int changed = -1;
		//which piece is changed?
		for (int i = 0; i < nameLabels.length; i++)
			if (nameLabels[i].getText().equals(pieceName)) {
				changed = i;
				break;
			}
		if (changed == -1)
			throw new IllegalArgumentException(pieceName + " is not a valid position");
		//change the position text
		setPosition(changed, newPosition);
	}
	
	void setPosition(int pieceNum, String position) {
		positionLabels[pieceNum].setText(position);
	}
}

package rentarel.ssi.corex.instr.swing;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.TextListener;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.instr.MoveHardwareModel;
import rentarel.ssi.corex.instr.StringPosition;

/**
 * A panel that allows you to see the current state of motors and move them around.
 * Call <tt>getInstance</tt> to create one.  The appearance of the panel depends
 * on what types of pieces you're monitoring.  For pieces with an infinite set of
 * valid positions, a text field will show up for each piece.  For all other pieces,
 * a combo box will be provided.  For information on the appearence of the labels
 * next to the combo/text boxes, see <tt>corex.instr.swing.JHardwareState</tt>.
 * 
 * Pieces are referred to by the objects returned from the model's
 * <tt>getPieces</tt>.  When a text field changes, a property called the piece's
 * name (its <tt>toString()</tt>) is fired, with a null old value and the field's
 * text as the new value.
 */
public abstract class JHardwareStateEditor extends JValidatingPanel {
	/**
	 * Column 1 of movePanel holds the move-to widgets. Extra columns take 3, 5, 7 and so on.
	 */
	private static final String MOVE_TO_COL = "1";
	
	//Components
	protected final JHardwareState statePanel;
	protected final JPanel movePanel;
	
	//data
	protected final MoveHardwareModel model;
	protected final Object[] pieces;
	protected final WarningSupport[] wms;
	
	/**
	 * Creates a new panel that can be used to edit the states of various pieces,
	 * with a column of move buttons.  If the pieces have an infinite set of valid
	 * positions, this panel provides a text field for each piece and checks its
	 * text with the model.  Otherwise, it provides a combo box for each piece.
	 * 
	 * @param model - the piece(s) that will be monitored and controlled.  
	 * @return - the panel, or null if the model has no pieces
	 */
	public static JHardwareStateEditor getInstance(MoveHardwareModel model) {
		// The default adds one MoveColumn, so the move buttons sit in column 3.
		return getInstance(model, new HardwareStateColumn[] { new MoveColumn(model) });
	}
	
	public static JHardwareStateEditor getInstance(MoveHardwareModel model, HardwareStateColumn[] others) {
		Object[] pieces = model.getPieces();
		if (pieces.length == 0)
			return null;
		//we assume that all Movable's have the same type of contraints 
		if (model
			.getValidPositions(pieces[0])
			.isInfinite())
			return new StringPanel(model, others);
		return new ComboPanel(model, others);
	}

	protected JHardwareStateEditor(MoveHardwareModel model, HardwareStateColumn[] others) {
		super("Hardware State Editor");
		this.model = model;
		pieces = model.getPieces();
		movePanel = new JPanel();
		statePanel = new JHardwareState(model, true);
		// getPieces must return the same piece objects on every call. Cells receive these pieces,
		// while indexOf searches the field by identity.
		final Object[] pieces = model.getPieces();
		final int NUM_PIECES = pieces.length;
		
		double[][] size;
		{
			final double spacing = 2;
			
			//columns: the move-to column plus one per extra column, separated by spacing
			size = new double[2][];
			// With one extra column, cols = 2, w = 0.5 and the widths are {0, 0.5, 2, 0.5, 0}.
			final int cols = others.length + 1;
			final double w = 1.0 / cols;
			size[0] = new double[cols * 2 + 1];
			for(int i = 0; i < cols; i++) {
				size[0][i * 2] = spacing;
				size[0][i * 2 + 1] = w;
			}
			size[0][0] = 0.0;
			size[0][cols * 2] = 0.0;
			
			
			// These are the same rows as JHardwareState with its header shown, so the move cells
			// line up with the names beside them.
			size[1] = new double[(NUM_PIECES + 1) * 2 + 1];
			size[1][0] = 0.0;
			size[1][1] = 0.2;
			for(int i = 2; i < size[1].length - 2; i += 2) {
				size[1][i] = spacing;
				size[1][i + 1] = 0.8 / NUM_PIECES;
			}
			size[1][size[1].length - 1] = 0.0;
		
		}
		
		
		movePanel.setLayout(new TableLayout(size));
		wms = new WarningSupport[NUM_PIECES];
		for(int i = 0; i < NUM_PIECES; i++) {
			wms[i] = new WarningSupport();
			// Each row's errors are fed into the panel's own warning support.
			warningSupport.addComposite(wms[i]);
			
			for(int f = 0; f < others.length; f++) {
				final String col = String.valueOf(3 + f * 2),
					row = String.valueOf(3 + i * 2);
				JComponent c = others[f].getCell(pieces[i], this, wms[i]);
				if(c != null)
					movePanel.add(c, col + " " + row + " f c");
			}
		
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
		JLabel lbl = new JLabel("<html><u>Move to</u></html>");
		movePanel.add(lbl, MOVE_TO_COL + " 1 c c");
		
		//arrange the sub-panels appropriately
		double statePanelWidth = statePanel.getPreferredSize().width;
		double movePanelWidth = movePanel.getPreferredSize().width;
		double parentWidth = statePanelWidth + movePanelWidth;
		final double spacing = 5;
		setLayout(new TableLayout(new double[][] { 
				{ spacing, statePanelWidth / parentWidth, spacing, movePanelWidth / parentWidth, spacing },
				{ spacing, TableLayout.FILL,	spacing}
			}));
		add(statePanel, "1 1 f f");
		add(movePanel, "3 1 f f");

	}
	
	/**
	 * Get what position the piece is being set to.
	 * @param piece the piece, as returned by the model's <tt>getPieces</tt>
	 * @return a string that defines the move to.
	 */
	public abstract String getMoveTo(Object piece);
	
	public Object getCurPosition(Object piece) {
		return model.getPosition(piece);
	}
	
	/**
	 * Compares by identity. Callers index arrays with the result, so an unknown piece makes
	 * getMoveTo throw.
	 */
	protected int indexOf(Object piece) {
		for(int i = 0; i < pieces.length; i++)
			if(pieces[i] == piece)
				return i;
		return -1;
	}
	
	private void setPosition(String name, String pos) {
		statePanel.setPosition(name, pos);
	}
	
	private void setPosition(int ind, String pos) {
		statePanel.setPosition(ind, pos);
	}
	
	/**
	 * Relies on movePanel's layout from the base constructor, so subclasses call this from their
	 * own constructors.
	 */
	protected final void setMoveToComponent(int i, JComponent com) {
		movePanel.add(com, MOVE_TO_COL + " " + (3 + i * 2) + " c c");
	}
	
	public static class ComboPanel extends JHardwareStateEditor {
		protected final JComboBox[] moveToCombos;
		
		public ComboPanel(MoveHardwareModel model, HardwareStateColumn[] others) {
			super(model, others);
			final int NUM_PIECES = model.getPieces().length;
			
			moveToCombos = new JComboBox[NUM_PIECES];
			
			//every combo offers the valid positions of the first piece
			final Object[] POSITIONS = model.getValidPositions(super.pieces[0]).toArray();
			for (int i = 0; i < NUM_PIECES; i++) {
				moveToCombos[i] = new JComboBox(POSITIONS);
				moveToCombos[i].setEditable(false);
				setMoveToComponent(i, moveToCombos[i]);
			}
		}

		@Override
		public String getMoveTo(Object piece) {
			int ind = indexOf(piece);
			
			Object pos = moveToCombos[ind].getSelectedItem();
			return pos.toString();
		}
	}
	
	public static class StringPanel extends JHardwareStateEditor {
		protected final JTextField[] moveToFields;
		
		public StringPanel(MoveHardwareModel model, HardwareStateColumn[] others) {
			super(model, others);
			
			final int NUM_PIECES = pieces.length;
			moveToFields = new JTextField[NUM_PIECES];
			for (int i = 0; i < NUM_PIECES; i++) {
				moveToFields[i] = new JTextField();
				//set a prefered size of 50 if possible
				moveToFields[i].setPreferredSize(new Dimension(50, moveToFields[i].getPreferredSize().height));
				//register the field without an error; the empty string is assumed valid
				wms[i].putError(moveToFields[i], null);
				setMoveToComponent(i, moveToFields[i]);
				moveToFields[i].getDocument().addDocumentListener(new DocChangeAdapter(i));
				//fire off an initial event
				firePropertyChange(pieces[i].toString(), null, "");
			}
			
		}

		@Override
		public String getMoveTo(Object piece) {
			int ind = indexOf(piece);
			String text = moveToFields[ind].getText();
			
			return text;
		}
		
		private class DocChangeAdapter extends TextListener {
			private final int idx;
			
			public DocChangeAdapter(int idx) {
				this.idx = idx;
			}
			
			@Override
			protected void textChanged(DocumentEvent evt) {
				// A non-null result is the error text. A null result clears the field's error.
				String error = model.getValid(pieces[idx], new StringPosition(moveToFields[idx].getText()));
				if(error != null)
					wms[idx].putError(moveToFields[idx], error);
				else
					wms[idx].remove(moveToFields[idx]);
				//let instances listen to changes
				//on the text document
				firePropertyChange(pieces[idx].toString(), null, moveToFields[idx].getText());
			}
			
		}
	}
}

/*
 * Table that colors rows by processing state and adjusts cell editing. setModel subscribes to a
 * ProcessTableModel's property changes, and propertyChange copies its current and next row indices
 * into local fields, re-firing them from the table. getCellRenderer asks getCellColor for each
 * row's color before rendering. init runs after every constructor to set editing behavior.
 */
package rentarel.ssi.core.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JProcessTable extends JColorTable implements PropertyChangeListener {
	/**
	 * Color to use to highlight the row with the current item
	 */
	public static Color CURRENT_COLOR = new Color(0x80, 0xff, 0x80);
	public static Color NEXT_COLOR = new Color(0xff, 0xff, 0xcc);
	private static Color SELECTED_ROW_COLOR = new Color(0xcc, 0xcc, 0xcc);
	
	/**
	 * -1 means no such row. It never equals a row index, so no row gets highlighted.
	 */
	// No initializers: setModel, run from the superclass constructor, sets both rows first.
	private int currRow, nextRow;
	
	public JProcessTable() {
		super();
		init();
	}

	public JProcessTable(int numRows, int numColumns) {
		super(numRows, numColumns);
		init();
	}

	public JProcessTable(TableModel dm) {
		super(dm);
		init();
	}

	public JProcessTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		init();
	}

	public JProcessTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
		init();
	}

	public JProcessTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		init();
	}

	public JProcessTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
		init();
	}
	
	private final void init() {
		setDefaultEditor(Boolean.class, new BooleanCellEditor());
		// Editing ends when focus leaves, typing starts an edit, and the editor takes keyboard
		// focus.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		putClientProperty("JTable.autoStartsEdit", Boolean.TRUE);
		setSurrendersFocusOnKeystroke(true);
		
		// Handle "Enter" as editCell event
		InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Binding Enter in the table's own map shadows the look-and-feel action that moves to the
		// next row; with no selection, editCellAt gets -1 and does not edit.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "myEnterAction");
		getActionMap().put("myEnterAction", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				editCellAt(getSelectedRow(), getSelectedColumn());
			}
		});
	}

	/**
	 * Overridden to select the full text when beginning a cell edit
	 */
	@Override
	public boolean editCellAt(int row, int column, EventObject e) {
		boolean b = super.editCellAt(row, column, e);
		// Selecting all text makes typing replace the value rather than append to it.
		if (getEditorComponent() instanceof JTextField) {
			((JTextField)getEditorComponent()).selectAll();
		}
		if (b) {
			// Runs after the current event finishes; the editor is fetched again because editing
			// may have ended by then.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Component cmp = getEditorComponent();
					if (cmp != null && cmp instanceof JComboBox) {
						((JComboBox)cmp).showPopup();
					}
				}
			});
		}
		return b;
	}
	
	public TableCellRenderer getCellRenderer(int row, int column) {
		// Called per cell, so the background handed over always matches the row being rendered; it
		// is null when no rule applies.
		setCellBackground(getCellColor(row, column));
		return super.getCellRenderer(row, column);
	}
	
	protected Color getCellColor(int row, int column) {
		Color c = null;
		// Current wins over next, and next over selection. Rows of a ProcessTableModel use
		// Integer.MAX_VALUE for none, which, like -1, matches no row.
		if (row == currRow) {
			c = CURRENT_COLOR;
		} else if (row == nextRow) {
			c = NEXT_COLOR;
		} else if (isRowSelected(row)) {
			c = SELECTED_ROW_COLOR;
		}
		return c;
	}

	public void setModel(TableModel model) {
		// The early return stops the listener from being registered twice on one model.
		if (getModel() == model) {
			return;
		}
		if (getModel() != null && getModel() instanceof ProcessTableModel) {
			((ProcessTableModel)getModel()).removePropertyChangeListener(this);
		}
		if (model instanceof ProcessTableModel) {
			ProcessTableModel ptm = (ProcessTableModel)model;
			ptm.addPropertyChangeListener(this);
			setCurrentRow(ptm.getCurrentRow());
			setNextRow(ptm.getNextRow());
		} else {
			setCurrentRow(-1);
			setNextRow(-1);
		}
		firePropertyChange(ProcessTableModel.PROP_CURRENT_ROW, null, null);
		firePropertyChange(ProcessTableModel.PROP_NEXT_ROW, null, null);
		// The row fields are set before super.setModel, so the repaint it triggers already uses
		// the new rows.
		super.setModel(model);
	}

	protected void setCurrentRow(int row) {
		currRow = row;
	}

	protected void setNextRow(int row) {
		nextRow = row;
	}
	
	protected int getCurrentRow() {
		return currRow;
	}

	protected int getNextRow() {
		return nextRow;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(ProcessTableModel.PROP_CURRENT_ROW)) {
			// The model fires its int rows boxed as Integer; table listeners receive the model's
			// old and new values unchanged.
			setCurrentRow(((Integer)evt.getNewValue()).intValue());
			firePropertyChange(ProcessTableModel.PROP_CURRENT_ROW, evt.getOldValue(), evt.getNewValue());
		} else if (evt.getPropertyName().equals(ProcessTableModel.PROP_NEXT_ROW)) {
			setNextRow(((Integer)evt.getNewValue()).intValue());
			firePropertyChange(ProcessTableModel.PROP_NEXT_ROW, evt.getOldValue(), evt.getNewValue());
		}
	}
	
	
	private class BooleanCellEditor extends DefaultCellEditor {
		public BooleanCellEditor() {
			super(new JCheckBox());
			((JCheckBox)getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		/**
		 * Clicking a checkbox leaves the row selection alone, so a multi-row selection stays for
		 * stopCellEditing to fill.
		 */
		public boolean shouldSelectCell(EventObject anEvent) { return false; }

		public boolean stopCellEditing() {
			// Get the edited row.
			final int row = getEditingRow();

			// Should we apply changes to the current row only or the entire selection?
			if (isRowSelected(row)) {
				// Set all the selected rows in the current column equal to the current row value
				final int column = getEditingColumn();
				// With rows 1, 4 and 6 selected, ticking row 4 writes true into that column of all
				// three; an unselected row changes only its own cell via super.
				int[] selected = getSelectedRows();
				for (int i=0;i<selected.length;i++) {
					setValueAt(getCellEditorValue(), selected[i], column);
				}
			}
			return super.stopCellEditing();
		}

	}
}

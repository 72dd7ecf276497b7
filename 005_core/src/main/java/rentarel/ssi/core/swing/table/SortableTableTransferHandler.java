package rentarel.ssi.core.swing.table;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Drag-and-drop and clipboard handler for table rows. Drops onto the source table are turned into
 * a single row move.
 */
public class SortableTableTransferHandler extends TransferHandler {

	/**
	 * Allowable actions from the source component
	 */
	protected final int actions;
	
	private JTable exportTable = null;
	private int[] exportRows = null;
	private int targetRow = -1;
	private boolean delayedImport = false;
	
	/**
	 * By default MOVE | COPY actions are allowed.
	 * 
	 * @param tableData
	 */
	public SortableTableTransferHandler(JTable tableData) {
		this(tableData, MOVE | COPY);
	}

	private SortableTableTransferHandler(JTable tableData, int actions) {
		this.actions = actions;
	}

	/**
	 * Creates a Transferable holding the selected rows of the table.
	 * 
	 * @param c  the component holding the data to be transferred
	 * @return The representation of the data to be transferred, or null if
	 *         the component is not a <code>JTable</code>.
	 */
	protected Transferable createTransferable(JComponent c) {
		if (c instanceof JTable) {
			JTable source = (JTable)c;
			return new TransferableTableData(source.getModel(), source.getSelectedRows());
		}
		return null;
	}

	/**
	 * Causes the Swing drag support to be initiated. If the component is a
	 * table, its selected rows are remembered as the rows being exported.
	 * 
	 * @param comp The component to initiate the DnD operation.
	 * @param e The event that triggered the operation.
	 * @param action The initial action to use for the drag.
	 */
	public void exportAsDrag(JComponent comp, InputEvent e, int action) {
		if (comp instanceof JTable) {
			JTable source = (JTable)comp;
			// These are remembered so importData can tell a drop back onto the same table.
			exportRows = source.getSelectedRows();
			exportTable = source;
		}
		super.exportAsDrag(comp, e, action);
	}

	/**
	 * Invoked after data has been exported.
	 * <p>
	 * On a MOVE within the same table the dragged rows are moved to the
	 * target row; on a MOVE to another component they are removed. On a COPY
	 * onto the same table the data is inserted at the target row.
	 * 
	 * @param source  the component that was the source of the data
	 * @param data    This is the data that was transferred or possibly
	 *                null if the action is <code>NONE</code>.
	 * @param action  the actual action that was performed
	 */
	protected void exportDone(JComponent source, Transferable data, int action) {
		if (source instanceof JTable) {
			JTable tbl = (JTable)source;
			if (tbl.getModel() instanceof MutableTableModel) {
				MutableTableModel model = ((MutableTableModel)tbl.getModel());
				if (action == MOVE) {
					// delayedImport is set only by a drop onto the source table, so a MOVE without
					// it went elsewhere and the source rows are removed.
					if (delayedImport) {
						model.moveRows(exportRows, targetRow);
						tbl.setRowSelectionInterval(targetRow, targetRow);
					} else {
						model.removeRows(exportRows != null ? exportRows : tbl.getSelectedRows());
					}
				} else if (action == COPY && delayedImport) {
					TransferableTableData.exportTransferData(data, model, targetRow);
					tbl.setRowSelectionInterval(targetRow, targetRow);
				}
			}
		}
		// The drag state is cleared so the next drag starts fresh. targetRow is kept.
		exportTable = null;
		exportRows = null;
		delayedImport = false;
	}

	/**
	 * Copies the data for the given component to the given
	 * <code>Clipboard</code>.
	 * 
	 * @param comp The component to export
	 * @param clip The clipboard to set
	 * @param action The copy action that is executed
	 * 
	 * @see #importData
	 * @see #createTransferable
	 */
	public void exportToClipboard(JComponent comp, Clipboard clip, int action) {
		super.exportToClipboard(comp, clip, action);
	}

	/**
	 * @return Returns the actions.
	 */
	public int getSourceActions(JComponent c) {
		return actions;
	}

	/**
	 * Determines if the component will import the data of the given types.
	 * <p>
	 * Returns true if any of the <code>array</code> members represents
	 * <code>Object[][].class</code> or is <code>TransferableTableData.TABLE_DATA_FLAVOR</code>.
	 * 
	 * @param c The component to provide data transfer ability
	 * @param array The data formats supported
	 * @return Returns true if the data can be imported.
	 */
	public boolean canImport(JComponent c, DataFlavor[] array) {
		DataFlavor flavor;
		// Handle Object[][] data from other sources
		for (int i = 0; i < array.length; i++) {
			flavor = array[i];
			// Object[][] data from any source is accepted as well as this package's own flavor.
			if (flavor.getRepresentationClass() == Object[][].class) {
				return true;
			}
			if (flavor.equals(TransferableTableData.TABLE_DATA_FLAVOR)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Imports the data at the specified component.
	 * <p>
	 * A drop onto the table the drag started from is only recorded here and
	 * completed in {@link #exportDone}. Otherwise the data is inserted into a
	 * table whose model is a <code>MutableTableModel</code>.
	 * 
	 * @param comp The component receiving the data
	 * @param t The data being sent to the component
	 * 
	 * @return Returns <code>false</code> if the model does not allow insertion
	 *         else returns <code>true</code>.
	 */
	public boolean importData(JComponent comp, Transferable t) {
		// For a drop onto the source table, only the target is recorded, and true is returned so
		// exportDone performs the move. This avoids an insert followed by a remove.
		if (comp == exportTable) {
			// Handle transfer within the same table differently to allow for quick MOVE operation
			targetRow = exportTable.getSelectedRow();
			delayedImport = true;
			return true;
		}
		if (comp instanceof JTable) {
			JTable tbl = (JTable)comp;
			if (tbl.getModel() instanceof MutableTableModel) {
				return TransferableTableData.exportTransferData(t, (MutableTableModel)tbl.getModel(), tbl.getSelectedRow());
			}
		}
		return false;
	}

	/**
	 * Returns a string representation of the passed in <code>dropAction</code>,
	 * suitable for debugging: <b>MOVE</b>, <b>COPY</b>, <b>COPY_OR_MOVE</b>
	 * or <b>NONE</b>, followed by the numeric value of the action.
	 * 
	 * @param dropAction the user drop action
	 * @return a string representation of the drop action
	 */
	private static java.lang.String actionString(int dropAction) {
		// The number follows the name directly, for example "MOVE2" for MOVE (2) and
		// "COPY_OR_MOVE3" for COPY | MOVE (3).
		StringBuffer buff = new StringBuffer();
		if (dropAction == MOVE) {
			buff.append("MOVE");
		} else if (dropAction == COPY) {
			buff.append("COPY");
		} else if (dropAction == (COPY | MOVE)) {
			buff.append("COPY_OR_MOVE");
		} else {
			buff.append("NONE");
		}
		buff.append(dropAction);
		return buff.toString();
	}

}

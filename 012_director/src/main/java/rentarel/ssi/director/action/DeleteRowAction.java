package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import rentarel.ssi.core.swing.table.MutableTableModel;
import rentarel.ssi.director.util.ConcurrentProcessTableModel;

/**
 * This action deletes selected rows in a table given that those rows belong to
 * a {@link ConcurrentProcessTableModel} and are in a deletable state.  The action
 * also will ensure that there is a selected row after the deletion.
 */
public class DeleteRowAction extends SelectedRowAction {
	public static final ImageIcon DELETE_ICON = new ImageIcon(DeleteRowAction.class.getResource("/images/Delete16.gif"));
	
	public DeleteRowAction(final JTable table) {
		super(table, "Delete", DELETE_ICON);
		putValue(SHORT_DESCRIPTION, "Delete selected rows");
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		TableModel model = table.getModel();
		if (model instanceof MutableTableModel) {
			MutableTableModel tableModel = (MutableTableModel) model;
			// The first selected index is captured before removal. Afterwards it is clamped to the
			// last row: with 5 rows and row 4 deleted, 4 rows remain and index 3 is selected.
			int selectedRow = table.getSelectedRow();
			tableModel.removeRows(table.getSelectedRows());			
			int rowCount = table.getRowCount();
			// An emptied table is left with no selection.
			if (rowCount > 0) {
				if (selectedRow > rowCount-1)
					selectedRow = rowCount-1;
				table.setRowSelectionInterval(selectedRow, selectedRow);
			}
		}
	}
	
	@Override
	protected void updateSelection() {
		super.updateSelection();
		// The superclass decides enablement from the selection. This check can only narrow that to
		// false.
		if (isEnabled()) {
			// At least one row is selected, make sure all rows are deletable
			ConcurrentProcessTableModel tableModel = (ConcurrentProcessTableModel) table.getModel();
			int[] selectedRows = table.getSelectedRows();
			for (int i=0; i<selectedRows.length; i++) {
				if (!tableModel.isDeletable(selectedRows[i])) {
					setEnabled(false);
					return;
				}
			}
			
			// Made it all the way through without disabling the button, so everything must be good
			setEnabled(true);
		}
	}	
}

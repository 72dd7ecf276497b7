package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;

import javax.swing.JTable;

/**
 * This action copies the bottom row of each column of data up across all selected
 * rows.
 */
public class FillUpAction extends SelectedRowAction {
	
	public FillUpAction(final JTable table) {
		super(table, "Fill Up");
		setSelectedRowRange(2, Integer.MAX_VALUE);
		putValue(SHORT_DESCRIPTION, "Copy bottom row of data up across selected rows");
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		int[] selectedRows = table.getSelectedRows();
		int[] selectedColumns = table.getSelectedColumns();
		if (selectedRows.length < 1)
			return;
		
		// Across all columns, copy the bottom row up
		for (int j=0; j<selectedColumns.length; j++) {
			// The source is the last entry of getSelectedRows(), which is the bottom selected row.
			Object value = table.getValueAt(selectedRows[selectedRows.length-1], selectedColumns[j]);
			// The loop includes the source row, so it writes its own value back. Non-editable
			// cells are skipped.
			for (int i=selectedRows.length-1; i>=0; i--)
				if (table.isCellEditable(selectedRows[i], selectedColumns[j]))
					table.setValueAt(value, selectedRows[i], selectedColumns[j]);
		}
	}	
}

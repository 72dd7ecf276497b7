package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * This action copies the top row of each column of data down across all selected
 * rows.
 */
public class FillDownAction extends SelectedRowAction {
	
	public FillDownAction(final JTable table) {
		super(table, "Fill Down");
		// The allowed selection range starts at 2, because a fill needs a source row plus at least
		// one target.
		setSelectedRowRange(2, Integer.MAX_VALUE);
		putValue(SHORT_DESCRIPTION, "Copy top row of data down across selected rows");
		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
		
		// Bind keyboard shortcut to table
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK);
		putValue(ACCELERATOR_KEY, keyStroke);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Ctrl+D work both when the table has focus and
		// when a cell editor inside it does.
		table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "fillDown");
		table.getActionMap().put("fillDown", this);
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		int[] selectedRows = table.getSelectedRows();
		int[] selectedColumns = table.getSelectedColumns();
		if (selectedRows.length < 1)
			return;
		
		// Across all columns, copy the top row down
		for (int j=0; j<selectedColumns.length; j++) {
			Object value = table.getValueAt(selectedRows[0], selectedColumns[j]);
			// The loop starts at 1 so the source row is not rewritten. Non-editable cells are
			// skipped, not overwritten.
			for (int i=1; i<selectedRows.length; i++)
				if (table.isCellEditable(selectedRows[i], selectedColumns[j]))
					table.setValueAt(value, selectedRows[i], selectedColumns[j]);
		}
	}	
}

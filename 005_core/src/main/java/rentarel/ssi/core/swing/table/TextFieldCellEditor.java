/*
 * Cell editor around a supplied text field whose text is the edited value; an action event from
 * the field, such as Enter, stops editing.
 */
package rentarel.ssi.core.swing.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class TextFieldCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

    private static final boolean DEBUG = false;

	private final JTextField textField;
	private JTable table = null;

    public TextFieldCellEditor(JTextField field) {
		textField = field;
		textField.setBorder(null);
    }

	public Object getCellEditorValue() {
		return textField.getText();
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return false;
	}

	public boolean stopCellEditing() {
		// Returns true every time, so edits are never rejected; the listener stays detached until
		// the next cell is edited.
		textField.removeActionListener(this);
		fireEditingStopped();
		return true;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		this.table = table;
		textField.setText(value == null ? "" : value.toString());
		// Removing before adding keeps a single registration when the editor is reused for another
		// cell.
		textField.removeActionListener(this);
		textField.addActionListener(this);
		return textField;
	}

	public void actionPerformed(ActionEvent e) {
		stopCellEditing();
	}
}

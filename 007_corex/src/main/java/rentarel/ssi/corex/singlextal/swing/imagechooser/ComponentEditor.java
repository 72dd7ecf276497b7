package rentarel.ssi.corex.singlextal.swing.imagechooser;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * <code>CellEditor</code> for <code>ICTableComponentsModel</code>.
 *
 * Intended for package use only.
 * The cell value is itself the <code>Component</code> used as the editor.
 */
class ComponentEditor extends AbstractCellEditor implements TableCellEditor {

  private Component button; 

  public ComponentEditor() { }

  public Object getCellEditorValue() {
    return button;
  }

  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column) {
    button = (Component)value;
    return button;
  }
}

/*
 * Renders each table cell by returning the cell value itself; a hidden component, such as the
 * model's to-use panel on an unselected row, is swapped for one shared opaque empty panel.
 */
package rentarel.ssi.corex.singlextal.swing.imagechooser;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders an AWT <code>Component</code>  on a swing <code>JTable</code>.
 *
 * Intended for package use only.
 */
class ComponentRenderer implements TableCellRenderer {

  private static final JPanel EMPTY;
  static {
    EMPTY = new JPanel();
    EMPTY.setOpaque(true);
  }

  public ComponentRenderer() { }

  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    Component c = (Component)value;
    if(!c.isVisible()) {
      c = EMPTY;
    }
    return c;
  }
}

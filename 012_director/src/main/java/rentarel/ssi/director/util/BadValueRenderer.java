/*
 * Renders table cells with red text to flag bad values. Unselected cells start from the table's
 * own colours, and the focused cell uses the selection colours instead.
 */
package rentarel.ssi.director.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class BadValueRenderer extends DefaultTableCellRenderer
{
    private static final Border RED_BORDER = new LineBorder(Color.RED);
    
    private final JTable table;
    
    public BadValueRenderer(JTable table)
    {
        this.table = table;
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, 
        boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component component = super.getTableCellRendererComponent(
            table, value, isSelected, hasFocus, row, column);
        // Resets unselected cells to the table's colours; below, the foreground is then turned red
        // unless the cell has focus.
        if (!isSelected) {
            component.setBackground(table.getBackground());
            component.setForeground(table.getForeground());
        }
        // A focused cell takes both selection colours and so skips the red text.
        if (hasFocus) {
            component.setBackground(table.getSelectionBackground());
            component.setForeground(table.getSelectionForeground());
        }
        else {
            component.setForeground(Color.RED);
        }
        return component;
    }
}

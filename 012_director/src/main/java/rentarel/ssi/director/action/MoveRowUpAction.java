package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JTable;

import rentarel.ssi.core.swing.table.MutableTableModel;

/**
 * <p>Moves the selected rows up one row in the table's model.</p>
 * <p>The TableModel for the JTable must be an instance of MutableTableModel.</p>
 */
public class MoveRowUpAction extends SelectedRowAction {
    protected static final ImageIcon UP_ICON = new ImageIcon(MoveRowUpAction.class.getResource("/images/Up16.gif"));

    /**
     * Constructs a row up move action for the specified JTable.
     * @param table the JTable
     */
    public MoveRowUpAction(JTable table) {
        super(table, "Move Up", UP_ICON);
        putValue(Action.SHORT_DESCRIPTION, "Move selected rows up");
    }

    /**
     * Performs the action.
     */
    public void actionPerformed(ActionEvent e) {
        if(!(table.getModel() instanceof MutableTableModel)) {
            throw new RuntimeException("TableModel must be instance of MutableTableModel");
        }
        int[] sel = table.getSelectedRows();
        if(sel.length == 0) return;

        // getSelectedRows is ascending, so first is the topmost selected row.
        int first = sel[0];
        if(first == 0) return;
        int to = first - 1;

        ((MutableTableModel)table.getModel()).moveRows(sel, to);
        // Selecting rows 2 and 3 gives to = 1 and reselects 1..2.
        table.setRowSelectionInterval(to, to + sel.length - 1);
    }

    protected void updateSelection() {
       // Disallow any row selection that includes the first row 
        if(table.getSelectedRow() == 0) {
            setEnabled(false);
        } else {
            super.updateSelection();
        }
    }
}

package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JTable;

import rentarel.ssi.core.swing.table.MutableTableModel;

/**
 * <p>Moves the selected rows down one row in the table's model.</p>
 * <p>The TableModel for the JTable must be an instance of MutableTableModel.</p>
 */
public class MoveRowDownAction extends SelectedRowAction {
    protected static final ImageIcon DOWN_ICON = new ImageIcon(MoveRowDownAction.class.getResource("/images/Down16.gif"));

    /**
     * Constructs a row down move action for the specified JTable.
     * @param table the JTable
     */
    public MoveRowDownAction(JTable table) {
        super(table, "Move Down", DOWN_ICON);
        putValue(Action.SHORT_DESCRIPTION, "Move selected rows down");
    }

    /**
     * Performs the action.
     */
    public void actionPerformed(ActionEvent e) {
        // The model type is checked when the action runs, not at construction.
        if(!(table.getModel() instanceof MutableTableModel)) {
            throw new RuntimeException("TableModel must be instance of MutableTableModel");
        }
        int[] sel = table.getSelectedRows();
        if(sel.length == 0) return;

        // getSelectedRows is ascending, so last is the lowest selected row on screen. Nothing
        // moves once it is already the bottom row.
        int last = sel[sel.length - 1];
        if(last == table.getRowCount() - 1) return;
        int to = last + 1;


        ((MutableTableModel)table.getModel()).moveRows(sel, to);
        // The new selection covers sel.length rows ending at to. For example, selecting rows 2 and
        // 3 gives to = 4 and reselects 3..4.
        table.setRowSelectionInterval(to - sel.length + 1, to);
    }

    protected void updateSelection() {
      // Disallow any row selection that includes the last row
        if(table.getSelectionModel().getMaxSelectionIndex() == table.getRowCount() - 1) {
            setEnabled(false);
        } else {
            super.updateSelection();
        }
    }
}

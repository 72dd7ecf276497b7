/*
 * Table for a ConcurrentProcessTableModel that colours executing rows and selected rows with their
 * own fixed colours, and edits Boolean columns with a centred check box. Each renderer lookup
 * first pushes that row's colour into the inherited cell background, so the colour is chosen again
 * for each cell on every paint. Editing a check box in a selected row copies the new value to
 * every selected row.
 */
package rentarel.ssi.director.util;

import java.awt.Color;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import rentarel.ssi.core.swing.table.JColorTable;

public class JConcurrentProcessTable extends JColorTable
{
    private static Color EXECUTING_COLOR = new Color(128, 255, 128);

    private static Color SELECTED_ROW_COLOR = new Color(204, 204, 204);

    public JConcurrentProcessTable()
    {
        init();
    }
    
    public JConcurrentProcessTable(TableModel tm, TableColumnModel cm, ListSelectionModel sm)
    {
        super(tm, cm, sm);
        init();
    }

    private final void init()
    {
        setDefaultEditor(Boolean.class, new BooleanCellEditor());
    }
    
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // The background is set before the renderer is fetched so the inherited renderer picks up
        // this cell's colour.
        setCellBackground(getCellColor(row, column));
        return super.getCellRenderer(row, column);
    }

    /**
     * The model must be a ConcurrentProcessTableModel, as the cast requires. Executing takes
     * precedence over selection, so a selected row that is executing shows the executing colour.
     */
    protected Color getCellColor(int row, int column)
    {
        // draw executing and selected rows differently
        if (((ConcurrentProcessTableModel) getModel()).isRowMaskToggled(row, ConcurrentProcessTableModel.EXECUTING_MASK)) {
            return EXECUTING_COLOR;
        }
        if (isRowSelected(row)) {
            return SELECTED_ROW_COLOR;
        }
        return null;
    }

    public void setModel(TableModel tm)
    {
        // ignore setting the same model instance again
        if (getModel() == tm) {
            return;
        }
        super.setModel(tm);
    }

    private class BooleanCellEditor extends DefaultCellEditor
    {
        public BooleanCellEditor()
        {
            super(new JCheckBox());
            JCheckBox cb = (JCheckBox)getComponent();
            cb.setHorizontalAlignment(SwingConstants.CENTER);
        }
        
        public boolean shouldSelectCell(EventObject event)
        {
            // clicking the check box does not select the row
            return false;
        }
        
        public boolean stopCellEditing()
        {
            // if the edited row is selected, apply the value to all selected rows
            int row = getEditingRow();
            // Only an edited row that is selected spreads its value; for an unselected row, just
            // that cell changes, through the superclass.
            if (JConcurrentProcessTable.this.isRowSelected(row)) {
                int column = getEditingColumn();
                int[] rows = JConcurrentProcessTable.this.getSelectedRows();
                for (int i = 0; i < rows.length; i++) {
                    // Writes through the table's setValueAt, which maps view rows to model rows.
                    // The edited row is itself selected, so it is written here and written again
                    // when the superclass commits the edit.
                    setValueAt(getCellEditorValue(), rows[i], column);    
                }
            }
            
            // allow cb value to change
            return super.stopCellEditing();
        }
    }
}

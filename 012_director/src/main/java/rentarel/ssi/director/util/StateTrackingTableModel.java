/*
 * Keeps two parallel lists, the row objects and their Integer states, and changes both at the same
 * index in every add, remove and move, so a state stays with its row. insertRow gets its row from
 * the subclass's createRow. Each change fires the matching table event. toggleRowMask reads a
 * row's state, sets or clears the mask bits and stores the result through setRowState.
 */
package rentarel.ssi.director.util;

import java.util.ArrayList;

import rentarel.ssi.core.swing.table.AbstractMutableTableModel;

/**
 * A table model over a list of row objects that keeps an int state for each row. The state is a
 * set of bit masks; it moves with its row and starts at 0.
 */
public abstract class StateTrackingTableModel extends AbstractMutableTableModel
{
    private final ArrayList rows = new ArrayList();
    private final ArrayList states = new ArrayList();

    protected abstract Object createRow(int row);

    public Object getRow(int row)
    {
        return rows.get(row);
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public void add(Object obj)
    {
        add(rows.size(), obj);
    }

    protected void add(int row, Object obj)
    {
        rows.add(row, obj);
        states.add(row, new Integer(0));
        fireTableRowsInserted(row, row);
    }

    public void insertRow(int row)
    {
        add(row, createRow(row));
    }

    public void removeRow(int row)
    {
        rows.remove(row);
        states.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public void moveRow(int fromIndex, int toIndex)
    {
        if (fromIndex == toIndex)
            return;
        // Removing first shifts the later rows down, so toIndex counts positions after the
        // removal; moving row 0 to 2 in [a,b,c] gives [b,c,a].
        rows.add(toIndex, rows.remove(fromIndex));
        states.add(toIndex, states.remove(fromIndex));
        // Every row between the two indexes has shifted, so the whole span is reported as updated.
        fireTableRowsUpdated(Math.min(fromIndex, toIndex), Math.max(fromIndex, toIndex));
    }

    public int getRowState(int row)
    {
        return ((Integer) states.get(row)).intValue();
    }

    public void setRowState(int row, int state)
    {
        states.set(row, new Integer(state));
        fireTableRowsUpdated(row, row);
    }

    public boolean isRowMaskToggled(int row, int mask)
    {
        return (getRowState(row) & mask) != 0;
    }

    public void toggleRowMask(int row, int mask, boolean on)
    {
        int state = getRowState(row);
        // Example: state 5 (binary 101) with mask 4 and on false gives 5 & ~4 = 1; with on true
        // and mask 2 it gives 7.
        setRowState(row, on ? state | mask : state & ~mask);
    }
}

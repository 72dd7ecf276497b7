/*
 * Adds two live counters to the state-tracking table model, one for rows that are ready and one
 * for rows with the executing bit set, and publishes their changes as "readyCount" and
 * "executingCount" property events. Hooks on add, removeRow and setRowState keep the counters in
 * step. Subclasses must call fireReadyStateChanged whenever a row's readiness flips, since nothing
 * else checks isRowReady again.
 */
package rentarel.ssi.director.util;

import java.beans.PropertyChangeListener;

import javax.swing.event.SwingPropertyChangeSupport;

/**
  * A StateTrackingTableModel that keeps count of ready and executing rows.
  */
public abstract class ConcurrentProcessTableModel extends StateTrackingTableModel
{
    /**
     * Bit in the row state that marks a row as executing; other state bits are left alone.
     */
    public static final int EXECUTING_MASK = 1;
    
    /**
     * The Swing variant sends listener events on the event dispatch thread.
     */
    private final SwingPropertyChangeSupport pcs = new SwingPropertyChangeSupport( this );

    private int readyCount = 0;    
    private int executingCount = 0;
    
    public ConcurrentProcessTableModel() 
    {
        // do nothing
    }

    protected abstract Object createRow(int row);
    
    protected abstract boolean isRowReady(Object row);
    
    protected abstract void setRowDone(Object row, boolean done);
    
    public int getReadyCount()
    {
        return readyCount;
    }
    
    public int getExecutingCount()
    {
        return executingCount;
    }

    public boolean isDeletable(int row) 
    {
        // A row with the executing bit set cannot be deleted.
        return !isRowMaskToggled(row, EXECUTING_MASK);
    }
      
    protected void add(int row, Object obj) 
    {
        super.add(row, obj);
        // Readiness is checked only once, at insertion; any later change must come through
        // fireReadyStateChanged.
        if (isRowReady(obj)) {
            readyCount++;
            assert readyCount <= getRowCount();
            pcs.firePropertyChange("readyCount", readyCount - 1, readyCount);
        }
    }
    
    public void setRowState(int row, int state) 
    {
        int oldState = getRowState(row);
        super.setRowState(row, state);
        
        // adjust executing count if the executing bit changed
        if ((oldState & EXECUTING_MASK) != (state & EXECUTING_MASK)) {
            int oldExecutingCount = executingCount;
            executingCount += ((state & EXECUTING_MASK) == 0) ? -1 : 1;
            assert executingCount >= 0 && executingCount <= getRowCount();
            pcs.firePropertyChange("executingCount", oldExecutingCount, executingCount);
            
        }
    }

    public void removeRow(int row) 
    {
        assert(!isRowMaskToggled(row, EXECUTING_MASK));
        
        // Readiness is read before removal, while getRow can still reach the row.
        boolean rowReady = isRowReady(getRow(row));
        super.removeRow(row);
        if (rowReady) {
            readyCount--;
            assert readyCount >= 0;
            pcs.firePropertyChange("readyCount", readyCount + 1, readyCount);
        }
    }

    protected void fireReadyStateChanged(int row)
    {
        int curReadyCount = readyCount; 
        // Assumes readiness really changed: it adds one if the row is now ready and subtracts one
        // otherwise, so a call without a flip puts the count out of step.
        readyCount += isRowReady(getRow(row)) ? 1 : -1;
        assert readyCount >= 0 && readyCount <= getRowCount();
        pcs.firePropertyChange("readyCount", curReadyCount, readyCount);   
    }
    
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) 
    {
        pcs.addPropertyChangeListener(propertyName, listener);
    }
    
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(propertyName, listener);
    }
}

package rentarel.ssi.director.action;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>An action that is automatically enabled and disabled based on the selected rows
 * in a JTable.</p>
 */
public abstract class SelectedRowAction extends AbstractAction {
    protected final JTable table;

    /**
     * By default at least one row must be selected, with no upper bound. If min exceeds max, the
     * action is never enabled.
     */
    private int minRows = 1;
    private int maxRows = Integer.MAX_VALUE;

    /**
     * Constructs a selected row action for the specified table.
     * @param table the JTable to manage
     */
    public SelectedRowAction(JTable table) {
        this(table, null, null);
    }

    /**
     * Constructs a selected row action for the specified table.
     * @param table the JTable to manage
     * @param name the name of the action
     */
    public SelectedRowAction(JTable table, String name) {
        this(table, name, null);
    }

    /**
     * Constructs a selected row action for the specified table.
     * @param table the JTable to manage
     * @param name the name of the action
     * @param icon and optional Icon to associate with the action
     */
    public SelectedRowAction(JTable table, String name, Icon icon) {
        super(name, icon);
        // table must be assigned before updateSelection. Overrides run here, before any subclass
        // constructor body, so they may rely only on table.
        this.table = table;
        updateSelection();
        // The listener fields are already initialized, since instance initializers run right after
        // super(). The property listener moves the selection listener when the table gets a new
        // selection model, keeping enablement tied to the live model.
        table.addPropertyChangeListener(propChgList);
        table.getSelectionModel().addListSelectionListener(listSelList);
    }

    /**
     * Returns the minimum number of rows that must be selected for this action
     * to be enabled.
     * @return the minimum number of rows that must be selected for this action
     * to be enabled
     */
    public int getMinSelectedRows() { return minRows; }

    /**
     * Returns the maximum number of rows that must be selected for this action
     * to be enabled.
     * @return the maximum number of rows that must be selected for this action
     * to be enabled
     */
    public int getMaxSelectedRows() { return maxRows; }

    /**
     * Sets the number or range of selected rows that must be selected for this action
     * to be enabled.
     * @param min the minimum number of rows that must be selected for this action
     * to be enabled; the default is 1
     * @param max the maximum number of rows that must be selected for this action
     * to be enabled; the default is Integer.MAX_VALUE
     */
    public void setSelectedRowRange(int min, int max) {
        int oldmin = minRows;
        int oldmax = maxRows;
        minRows = min;
        maxRows = max;
        // The range is re-evaluated only when min or max actually changes.
        if(oldmin != minRows || oldmax != maxRows) {
            // Both values are null, yet the event is still delivered. Listeners must read the
            // getters for the new range.
            firePropertyChange("selectedRowRange", (Object)null, (Object)null);
            updateSelection();
        }
    }

    /**
     * Updates the enabled status of this action, based on the current JTable selection.
     */
    protected void updateSelection() {
        int cnt = table.getSelectedRowCount();
        setEnabled(cnt >= minRows && cnt <= maxRows);
    }

    final PropertyChangeListener propChgList = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if(e.getPropertyName().equals("selectionModel")) {
                ((ListSelectionModel)e.getOldValue()).removeListSelectionListener(listSelList);
                ((ListSelectionModel)e.getNewValue()).addListSelectionListener(listSelList);
                updateSelection();
            }
        }
    };

    final ListSelectionListener listSelList = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) { 
            // Intermediate events during a drag are ignored. Only the final event updates
            // enablement.
            if(!e.getValueIsAdjusting()) updateSelection();
        }
    };
}

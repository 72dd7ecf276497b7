package rentarel.ssi.core.swing.table;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Table model that keeps track process items and makes it easy to
 * process the next item or to determine if there is a current item
 * being processed.
 */
abstract public class ProcessTableModel extends AbstractMutableTableModel {
	/**
	 * Name of the currentRow property
	 */
	public static final String PROP_CURRENT_ROW = "currentRow";
	/**
	 * Name of the nextRow property
	 */
	public static final String PROP_NEXT_ROW = "nextRow";
	/**
	 * Marks "no row". Being the largest int, it compares after every real row, so "row < nextRow"
	 * holds when there is no next row.
	 */
	public static int INVALID_ROW = Integer.MAX_VALUE;
	
	private List process = new ArrayList();
	/**
	 * nextRow is the first not-done row other than the current one.
	 */
	private int currRow = INVALID_ROW, nextRow = INVALID_ROW;
	
	protected final SwingPropertyChangeSupport pcs = new SwingPropertyChangeSupport(this); 
	
	public Object getRow(int row) {
		return process.get(row);
	}

	abstract protected Object createRow(int row);
	abstract protected boolean isRowDone(Object row);
	abstract protected void setRowDone(Object row, boolean isDone);
	
	public boolean isRowDone(int row) {
		return isRowDone(getRow(row));
	}
	
	public boolean hasCurrent() {
		return currRow != INVALID_ROW;
	}
	
	public boolean hasNext() {
		return nextRow != INVALID_ROW;
	}
	
	public Object getCurrent() {
		if (!hasCurrent()) {
			return null;
		}
		return getRow(getCurrentRow());
	}
	
	public int getCurrentRow() {
		return currRow;
	}
	
	public int getNextRow() {
		return nextRow;
	}
	
	protected void add(int row, Object value) {
		process.add(row, value);
		// An insert at or before the current row shifts it down by one.
		if (row <= currRow &&
			(currRow != INVALID_ROW) ) {
			setCurrentRow(currRow+1);
		}
		// A not-done row inserted at or before the next row, or when there is none, becomes the
		// next row. A done row only shifts the next row.
		if (row <= nextRow ||
			(nextRow == INVALID_ROW) ) {
			if (!isRowDone(value)) {
				setNextRow(row);
			} else if (nextRow != INVALID_ROW) {
				// Adjust the nextRow setting since the nextRow index has now changed
				setNextRow(nextRow+1);
			}
		}
		fireTableRowsInserted(row, row);
	}
	
	protected void add(Object value) {
		add(process.size(), value);
	}
	
	/**
	 * The row is marked done, but nextRow is not recomputed here.
	 */
	public void finishCurrent() {
		if (currRow != INVALID_ROW) {
			setRowDone(getRow(currRow), true);
			setCurrentRow(INVALID_ROW);
		}
	}

	public void stopCurrent() {
		if (currRow != INVALID_ROW) {
			setCurrentRow(INVALID_ROW);
			// The stopped row is not marked done. Current is cleared first, so the search from 0
			// can pick it again.
			setNextRow(findNextNotDone(0));
		}
	}

	public Object startNext() {
		// The search starts at the new current row and skips it. With no next row, current becomes
		// INVALID_ROW and null is returned.
		finishCurrent();
		// Switch to "current" state.
		setCurrentRow(nextRow);
		// Find the next item.
		setNextRow(findNextNotDone(currRow));
		if (currRow == INVALID_ROW) {
			return null;
		}
		return getRow(currRow);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(property, listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(property, listener);
	}
	
	public int getRowCount() {
		return process.size();
	}

	public void insertRow(int rowIndex) {
		add(rowIndex, createRow(rowIndex));
	}

	public void removeRow(int rowIndex) {
		process.remove(rowIndex);
		if (rowIndex < currRow) {
			setCurrentRow(currRow-1);
		} else if (rowIndex == currRow) {
			setCurrentRow(INVALID_ROW);
		}
		if (rowIndex < nextRow) {
			setNextRow(nextRow-1);
		} else if (rowIndex == nextRow) {
			// The removed slot now holds the following row, so the search starts at the same
			// index.
			setNextRow(findNextNotDone(rowIndex));
		}
		fireTableRowsDeleted(rowIndex, rowIndex);
	}

	public void moveRow(int fromIndex, int toIndex) {
		if (fromIndex == toIndex) {
			return;
		}
		Object dataRow = process.remove(fromIndex);
		if (fromIndex < toIndex) {
			// Moving row down
			process.add(toIndex, dataRow);
			// Consider the current index to be moved as well if in the range of the moved rows
			if (fromIndex == currRow) {
				setCurrentRow(toIndex);
			} else if (fromIndex < currRow && toIndex >= currRow) {
				// Adjust the current index if the fromRows has been removed before and/or after
				setCurrentRow(currRow-1);
			}
			if (fromIndex == nextRow) {
				setNextRow(findNextNotDone(fromIndex));
			} else if (fromIndex < nextRow && toIndex >= nextRow) {
				// Adjust the next index if the next index has been removed before and/or after
				setNextRow(nextRow-1);
			}
			// Every row between the two indexes shifted by one, so the whole span is reported.
			fireTableRowsUpdated(fromIndex, toIndex);
		} else {
			// Moving row up
			process.add(toIndex, dataRow);
			// Consider the current index to be moved as well if in the range of the moved rows
			if (fromIndex == currRow) {
				setCurrentRow(toIndex);
			} else if (fromIndex > currRow && toIndex <= currRow) {
				// Adjust the current index if the fromRows has been removed before and/or after
				setCurrentRow(currRow+1);
			}
			if (isRowDone(dataRow) || toIndex == currRow) {
				if (fromIndex > nextRow && toIndex <= nextRow) {
					// Adjust the next index if the next index has been removed before and/or after
					setNextRow(nextRow+1);
				}
			} else if (toIndex <= nextRow) {
				setNextRow(toIndex);
			}
			fireTableRowsUpdated(toIndex, fromIndex);
		}
	}
	
	protected int findNextNotDone(int startIndex) {
		for (int i=startIndex;i<process.size();i++) {
			// The current row is never reported as next, even while not done.
			if (!isRowDone(i) && i != currRow) {
				return i;
			}
		}
		return INVALID_ROW;
	}
	
	/**
	 * Subclasses call this after changing a row's done state so nextRow stays the earliest
	 * not-done row.
	 */
	protected void fireDoneStateChanged(int row) {
		if (!isRowDone(getRow(row))) {
			// Update the "next" row to be this one if it is now the earliest "not done" item
			if (row < nextRow && row != currRow) {
				setNextRow(row);
			}
		} else if (row == nextRow) {
			// Turned "done" so must find next not done
			setNextRow(findNextNotDone(row+1));
		}
	}
	
	private void setCurrentRow(int row) {
		// This folds arithmetic on INVALID_ROW back to INVALID_ROW. INVALID_ROW-1 comes from a
		// decrement, and INVALID_ROW+1 overflows to Integer.MIN_VALUE, which is negative.
		if (row < 0 || row == (INVALID_ROW-1)) {
			row = INVALID_ROW;
		}
		if (row == currRow) {
			return;
		}
		int old = currRow;
		currRow = row;
		// The old and new rows are both repainted so the highlight moves.
		pcs.firePropertyChange(PROP_CURRENT_ROW, old, currRow);
		if (currRow != INVALID_ROW) {
			fireTableRowsUpdated(currRow, currRow);
		}
		if (old != INVALID_ROW) {
			fireTableRowsUpdated(old, old);
		}
	}
	
	private void setNextRow(int row) {
		if (row < 0 || row == (INVALID_ROW-1)) {
			row = INVALID_ROW;
		}
		if (row == nextRow) {
			return;
		}
		int old = nextRow;
		nextRow = row;
		pcs.firePropertyChange(PROP_NEXT_ROW, old, nextRow);
		if (nextRow != INVALID_ROW) {
			fireTableRowsUpdated(nextRow, nextRow);
		}
		if (old != INVALID_ROW) {
			fireTableRowsUpdated(old, old);
		}
	}
	
}

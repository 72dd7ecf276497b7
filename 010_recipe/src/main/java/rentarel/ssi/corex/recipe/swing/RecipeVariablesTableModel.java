/*
 * Table model that shows a RecipeVariables map as name/value rows sorted by name. It keeps its own
 * sorted copy of the keys, which map listener events update only on the Swing event thread. Reads
 * and writes take the map's lock. setValueAt, addRow and removeRow change only the map; the
 * visible rows change when the matching map event is applied.
 */
package rentarel.ssi.corex.recipe.swing;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.corex.recipe.RecipeVariables;
import rentarel.ssi.corex.recipe.event.RecipeVariablesAdapter;

class RecipeVariablesTableModel extends AbstractTableModel {
	public static final int NAME_COLUMN = 0;
	public static final int VALUE_COLUMN = 1;

	private final RecipeVariables map;
	/**
	 * Kept in ascending natural order; indexOfKey's binary search depends on that order.
	 */
	private final List keys;
	/**
	 * The map's own lock, so that reading keys and map together cannot interleave with changes
	 * made by other holders of that lock.
	 */
	private final Object lock;

	RecipeVariablesTableModel(RecipeVariables backing) {
		map = backing;
		keys = new LinkedList(backing.keySet());
		lock = backing.getLock();

		// Sorting requires the keys to be mutually Comparable.
		Collections.sort(keys);

		backing.addMapListener(new RecipeVariablesAdapter() {
			@Override
			public void keyAdded(final MapEvent evt) {
				// Each listener method applies the event directly when already on the event thread
				// and queues it otherwise, so keys is only ever changed on that thread.
				if (SwingUtilities.isEventDispatchThread()) {
					backingKeyAdded(evt);
				}
				else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							backingKeyAdded(evt);
						}
					});
				}
			}

			@Override
			public void valueChanged(final MapEvent evt) {
				if (SwingUtilities.isEventDispatchThread()) {
					backingValueChanged(evt);
				}
				else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							backingValueChanged(evt);
						}
					});
				}
			}

			@Override
			public void keyRemoved(final MapEvent evt) {
				if (SwingUtilities.isEventDispatchThread()) {
					backingKeyRemoved(evt);
				}
				else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							backingKeyRemoved(evt);
						}
					});
				}
			}
		});
	}

	// Only invoked from EDT
	private void backingKeyAdded(MapEvent evt) {
		int index = indexOfKey(evt.getKey());
		assert index < 0;   // If it exists, we have a synchronization problem

		// For a missing key, binarySearch returns -(insertion point) - 1, so abs(index) - 1 is the
		// insertion point. For example, with keys [a, c], adding b gives -2, so row 1 and then [a,
		// b, c].
		int row = Math.abs(index) - 1;
		keys.add(row, evt.getKey());
		fireTableRowsInserted(row, row);
	}

	// Only invoked from EDT
	private void backingValueChanged(MapEvent evt) {
		int i = indexOfKey(evt.getKey());
		fireTableRowsUpdated(i, i);
	}

	// Only invoked from EDT
	private void backingKeyRemoved(MapEvent evt) {
		int i = indexOfKey(evt.getKey());
		// Relies on the key still being in keys when the removal event arrives.
		keys.remove(i);
		fireTableRowsDeleted(i, i);
	}

	public int indexOfKey(Object key) {
		return Collections.binarySearch(keys, key);
	}

	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		// The row count comes from the map, not keys. Until a queued event is applied the two can
		// differ, so the getters check the row against the size of keys.
		return map.size();
	}

	public Object getValueAt(int row, int col) {
		synchronized(lock) {
			// Rows that the map already counts but keys does not yet hold read as null.
			if (row > keys.size()-1)	return null;

			Object key = keys.get(row);
			if (col == NAME_COLUMN)	return key;
			return map.get(key);
		}
	}

	@Override
	public void setValueAt(Object obj, int row, int col) {
		synchronized(lock) {
			if (row > keys.size()-1)	return;

			Object key = keys.get(row);

			// A rename is done as remove plus put on the map, so the table changes only through
			// the map events that these calls trigger.
			if (col == NAME_COLUMN) {
				Object value = map.get(key);
				map.remove(key);
				map.put(obj, value);
			}
			else {
				map.put(key, obj);
			}
		}
	}

	public void addRow(Object[] values) {
		synchronized(lock) {
			// The row itself appears when the map's keyAdded event is applied.
			map.put(values[0], values[1]);
		}
	}

	public void removeRow(int row) {
		synchronized(lock) {
			// getValueAt takes the same lock again, which Java monitors allow.
			Object key = getValueAt(row, NAME_COLUMN);
			map.remove(key);
		}
	}

	@Override
	public String getColumnName(int column) {
		if (column == NAME_COLUMN) return "Name";
		return "Value";
	}

	@Override
    public boolean isCellEditable(int row, int col) {
		// Only values can be edited in place; names are read-only in the table.
		return col == VALUE_COLUMN;
	}
}

/*
 * Table model that can also insert, remove and reorder rows by index; the transfer handler calls
 * moveRows and removeRows for drags.
 */
package rentarel.ssi.core.swing.table;

import javax.swing.table.TableModel;

public interface MutableTableModel extends TableModel {
	public void insertRow(int rowIndex);
	public void insertRows(int startIndex, int stopIndex);
	public void removeRow(int rowIndex);
	public void removeRows(int[] rowIndexes);
	public void moveRow(int fromIndex, int toIndex);
	public void moveRows(int[] fromRowIndexes, int toRowIndex);
}

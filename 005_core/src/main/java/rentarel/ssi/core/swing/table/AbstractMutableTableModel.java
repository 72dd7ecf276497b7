package rentarel.ssi.core.swing.table;

import javax.swing.table.AbstractTableModel;

/**
 * AbstractMutableTableModel.java
 *
 * A basic implementation for insert and remove row methods
 * that calls insert and remove.
 *
 * @see AbstractTableModel
 *
 */

public abstract class AbstractMutableTableModel extends AbstractTableModel implements MutableTableModel
{
	/**
	 * Inserts one row at a time, ascending, at start through start + count - 1. A count of zero or
	 * less inserts nothing.
	 */
	public void insertRows (int start, int count)
	{
		for (int i = start; i < start + count; i++)
		{
			insertRow (i);
		}
	}

	/**
	 * Rows must be strictly ascending, which is asserted. Each earlier removal shifts later rows
	 * up by one, hence index - i. For example, {2, 5, 7} removes rows 2, 4 and 5.
	 */
	public void removeRows (int[] rows)
	{
		int prevIndex = -1;
		for (int i = 0; i < rows.length; i++)
		{
			int index = rows[i];
			assert (index > prevIndex);
			removeRow (index - i);
			prevIndex = index;
		}
	}

	/**
	 * Move multiple rows (specified by <TT>rows</TT>) to a location starting at <TT>location</TT>.
	 * This is a client version that just repeatedly calls moveRow.
	 *
	 * @param rows A list of rows to move - must be sorted ascending.
	 * @param destIndex Row number of location to move selection to when operation is complete.
	 */
	public void moveRows (int[] rows, int destIndex)
	{
		if (rows.length == 0)
		{
			return;
		}

		int prevIndex = -1;

		// negDiffIndex is the number of rows at or before destIndex
		int negDiffIndex;
		// Worked case: rows {1, 3, 6} with dest 4 gives negDiffIndex 2. That leads to moveRow(3,
		// 4), moveRow(1, 3), and then, with destIndex raised to 5, moveRow(6, 5).
		if (destIndex >= rows[rows.length - 1])
		{
			negDiffIndex = rows.length;
		}
		else
		{
			negDiffIndex = 0;
			// This always stops, because destIndex is below the last row here.
			while (destIndex >= rows[negDiffIndex])
			{
				negDiffIndex++;
			}
		}

		// Rows at or before the destination are moved last-first, each one
		// placed just above the previously moved row.
		int destRow = destIndex;
		for (int index = negDiffIndex - 1; index >= 0; index--)
		{
			this.moveRow (rows[index], destRow--);
		}

		// The remaining rows follow in ascending order, after the destination
		// row if any rows were moved above.
		if (destRow != destIndex)
		{
			destIndex++;
		}
		for (int index = negDiffIndex; index < rows.length; index++)
		{
			this.moveRow (rows[index], destIndex++);
		}
	}
}

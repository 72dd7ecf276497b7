package rentarel.ssi.core.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

// FittedTableColumnModel
//
// Table column model that sizes columns as they are added to the model.
// The reference table used to get proper sizing needs to be supplied
// in the constructor instead of the component that gets set at table
// column creation time.
//
// By default the preferred size of a header renderer for the supplied table is
// used and 5 extra pixels are reserved on both ends of the column.

public class FittedTableColumnModel extends DefaultTableColumnModel
{
	/**
	 * Must be non-null. Every column added is measured with this table's renderer.
	 */
	private final JTable referenceTable;
	private final int padding;
	
	private static final int DEFAULT_PADDING = 5;

	public FittedTableColumnModel (JTable table)
	{
		this (table, DEFAULT_PADDING);
	}

	public FittedTableColumnModel (JTable table, int padSize)
	{
		referenceTable = table;
		padding = padSize;
	}

	public void addColumn (TableColumn column)
	{
		// A null column skips sizing but is still passed on to the superclass.
		if (column != null)
		{
			TableCellRenderer headerRenderer = null;
			headerRenderer = column.getHeaderRenderer ();
			if (headerRenderer == null)
			{
				// Without a header renderer, the table's default String cell renderer does the
				// measuring. Row -1 marks the header.
				headerRenderer = referenceTable.getDefaultRenderer (String.class);
			}
	
			Component header = headerRenderer.getTableCellRendererComponent (referenceTable, column.getHeaderValue (), false, false, -1, 0);
			// For example, a 60 px header with padding 5 gives a preferred width of 70.
			column.setPreferredWidth (header.getPreferredSize ().width + (padding * 2));
		}
		
		super.addColumn (column);
	}
}

package rentarel.ssi.core.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * JColorTable sets the foreground/background color of table cells
 * based on the settings in the setCellForeground/Background methods,
 *
 * @see JTable
 */
public class JColorTable extends JTable
{
	/**
	 * These are restored whenever null is passed to setCellBackground or setCellForeground.
	 */
	private final static Color DEFAULT_BACKGROUND = Color.WHITE;
	private final static Color DEFAULT_FOREGROUND = Color.BLACK;

	protected Color backgroundColor = DEFAULT_BACKGROUND;
	protected Color foregroundColor = DEFAULT_FOREGROUND;

	/**
	 * One renderer instance is shared by every cell.
	 */
	private final ColorRenderer renderer = new ColorRenderer ();

	/**
	 * Constructs a JColorTable with default table model
	 */
	public JColorTable ()
	{
		super ();
	}

	/**
	 * Constructs a JColorTable with default table model and specified dimensions
	 */

	public JColorTable (int numRows, int numColumns)
	{
		super (numRows, numColumns);
	}

	/**
	 * Constructs a JColorTable from specified table data
	 */
	public JColorTable (TableModel dm)
	{
		super (dm);
	}

	/**
	 * Constructs a JColorTable from specified row/column data
	 */
	public JColorTable (Object[][] rowData, Object[] columnNames)
	{
		super (rowData, columnNames);
	}

	/**
	 * Constructs a JColorTable from specified vectors
	 */
	public JColorTable (Vector rowData, Vector columnNames)
	{
		super (rowData, columnNames);
	}

	/**
	 * Constructs a JColorTable from specified data and column models
	 */
	public JColorTable (TableModel dm, TableColumnModel cm)
	{
		super (dm, cm);
	}

	/**
	 * Constructs a JColorTable from specified data, column, and selection models
	 */
	public JColorTable (TableModel dm, TableColumnModel cm, ListSelectionModel sm)
	{
		super (dm, cm, sm);
	}

	/**
	 * Set the default foreground color that will be used for the foreground
	 * of all non-selected table cells.
	 *
	 * @param color A foreground color, or null to restore the default
	 * foreground color.
	 */
	public void setCellForeground (Color color)
	{
		if (color == null)
		{
			foregroundColor = DEFAULT_FOREGROUND;
		}
		else
		{
			foregroundColor = color;
		}
	}

	/**
	 * Set the default background color that will be used for background
	 * of all non-selected table cells.
	 * @param color A background color, or null to restore the default
	 * background color.
	 */
	public void setCellBackground (Color color)
	{
		if (color == null)
		{
			backgroundColor = DEFAULT_BACKGROUND;
		}
		else
		{
			backgroundColor = color;
		}
	}

	/**
	 * Overrides JTable.getCellRenderer to store default renderer in the wrapper renderer.
	 * Colors are set in the JColorTable when not selected.
	 */
	public TableCellRenderer getCellRenderer (int row, int column)
	{
		// The wrapped renderer is replaced on every call, so use the returned renderer before
		// calling getCellRenderer again.
		TableCellRenderer tcr = super.getCellRenderer (row, column);
		renderer.defaultRenderer = tcr;
		return renderer;
	}

	/**
	 * The event that last started editing is saved so that changeSelection
	 * can extend the selection when it was a mouse event with shift held down.
	 */
	private EventObject lastEvent = null;
	public boolean editCellAt (int row, int column, EventObject e)
	{
		// Stored before editing starts, so a changeSelection triggered by that edit can see it. It
		// is cleared by the next changeSelection call.
		lastEvent = e;
		return super.editCellAt (row, column, e);
	}

	public void changeSelection (int rowIndex, int columnIndex, boolean toggle, boolean extend)
	{
		boolean thisExtend = extend;
		// A mouse event with shift held forces the selection to extend, whatever the caller
		// passed.
		if (lastEvent != null && lastEvent instanceof MouseEvent && ((MouseEvent)lastEvent).isShiftDown ())
		{
			thisExtend = true;
		}
		lastEvent = null;
		extend = thisExtend;

		ListSelectionModel rowSelect = getSelectionModel ();
		ListSelectionModel colSelect = getColumnModel ().getSelectionModel ();

		// Read before either model changes, so toggling uses the cell's original state.
		boolean isAlreadyCellSelected = isCellSelected (rowIndex, columnIndex);

		changeSelectionModel (colSelect, columnIndex, toggle, extend, isAlreadyCellSelected);
		changeSelectionModel (rowSelect, rowIndex, toggle, extend, isAlreadyCellSelected);

		if (getAutoscrolls ())
		{
			Rectangle cellRect = getCellRect (rowIndex, columnIndex, false);
			if (cellRect != null)
			{
				scrollRectToVisible (cellRect);
			}
		}
	}

	// extend adds the range from the anchor to the index; toggle removes an
	// already selected index or adds it and makes it the anchor; otherwise
	// the selection is replaced by the index
	private void changeSelectionModel (ListSelectionModel sm, int index, boolean toggle, boolean extend,
		boolean selected)
	{
		if (extend)
		{
			if (toggle)
			{
				sm.addSelectionInterval (sm.getAnchorSelectionIndex (), index);
			}
			else
			{
				sm.addSelectionInterval (sm.getAnchorSelectionIndex (), index);
			}
		}
		else if (toggle)
		{
			if (selected)
			{
				sm.removeSelectionInterval (index, index);
			}
			else
			{
				sm.addSelectionInterval (index, index);
				// The anchor moves only when toggling adds an index, which gives a later extend
				// its starting point.
				sm.setAnchorSelectionIndex (index);
			}
		}
		else
		{
			sm.setSelectionInterval (index, index);
		}
	}

	// Wraps the default renderer, applying the cell colors to non-selected cells
	private class ColorRenderer implements TableCellRenderer
	{
		TableCellRenderer defaultRenderer;

		public Component getTableCellRendererComponent (JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component comp =
				defaultRenderer.getTableCellRendererComponent
					(table, value, isSelected, hasFocus, row, column);

			// Unselected cells take the table colors. Selected cells are recolored only when
			// focused and otherwise keep what the wrapped renderer set.
			if (!isSelected)
			{
				if (backgroundColor == null || foregroundColor == null)
				{
					System.out.println ("a null");
				}

				if (backgroundColor != null)
				{
					comp.setBackground (backgroundColor);
				}

				if (foregroundColor != null)
				{
					comp.setForeground (foregroundColor);
				}
			}
			else
			{
				if (hasFocus)
				{
					comp.setBackground (getSelectionBackground ());
					comp.setForeground (getSelectionForeground ());
				}
			}
			return comp;
		}
	}
}

/*
 * Table model over a fixed array of Result rows plus the space group currently chosen in the log.
 * There are always five columns, indexed by the constants below, and getValueAt maps each column
 * to one Result field. getRow finds the row of a given group so a dialog can preselect it.
 */
package rentarel.ssi.dtrek.spacegroup;

import javax.swing.table.AbstractTableModel;

import rentarel.ssi.corex.crystal.SpaceGroup;

public class ResultsTable extends AbstractTableModel
{
	/**
	 * Column indices; they must stay in step with the switch cases and with NUM_COLUMNS.
	 */
	private static final int NUMBER = 0;
	private static final int NAME = 1;
	private static final int PRESENTATION = 2;
	private static final int CENTRICITY = 3;
	private static final int FREQUENCY = 4;
	private static final int NUM_COLUMNS = 5;

	private final Result[] results;
	private SpaceGroup selected;
	
	public ResultsTable(Result[] aResults, SpaceGroup aSelected)
	{
		super();
		// The array is cloned, so later changes to the caller's array do not change the rows,
		// though the Result objects themselves are shared.
		this.results = aResults.clone();
		this.selected = aSelected;
	}

	public SpaceGroup getSelected()
	{
		return selected;
	}
	
	/**
	 * Linear search by equals that returns the first matching row, or -1 when no row holds the
	 * group.
	 */
	public int getRow(SpaceGroup aSelected)
	{
		for (int row=0; row < getRowCount(); ++row)
		{
			int soln = row;
			if (results[soln].getSg().equals(aSelected))
			{
				return soln;
			}
		}
		return -1;
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		return results.length;
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return NUM_COLUMNS;
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int column)
	{
		String name = null;
		switch (column)
		{
			case NUMBER :
				name = "Number";
				break;
			case NAME :
				name = "Name";
				break;
			case PRESENTATION :
				name = "Presentation";
				break;
			case CENTRICITY :
				name = "Centricity";
				break;
			case FREQUENCY :
				name = "Frequency";
				break;
			default :
				// Only indices 0 to 4 are valid; with assertions off, an unknown column yields a
				// null name.
				assert false;
				break;
		}
		return name;
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column)
	{
		Object value = null;
		switch (column)
		{
			case NUMBER :
				// Number and frequency are boxed because the model hands values out as Objects.
				value = new Integer(results[row].getSg().getNumber());
				break;
			case NAME :
				value = results[row].getSg().getName();
				break;
			case PRESENTATION :
				value = results[row].getPresentation();
				break;
			case CENTRICITY :
				value = results[row].getCentricity();
				break;
			case FREQUENCY :
				value = new Double(results[row].getFrequency());
				break;
			default :
				assert false;
				break;
		}

		return value;
	}

	public SpaceGroup getSpaceGroup(int solnRow)
	{
		// A row outside 0 to getRowCount()-1, including -1, throws ArrayIndexOutOfBoundsException.
		return results[solnRow].getSg();
	}
}

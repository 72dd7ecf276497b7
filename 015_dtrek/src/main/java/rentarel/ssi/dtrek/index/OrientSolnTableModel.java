/*
 * A read-only table model that lists orientation solutions one per row. The columns are number,
 * residual and the three rotation values of each solution's Orientation, all returned as strings.
 * getSolutionNumber maps a row back to the solution's number.
 */
package rentarel.ssi.dtrek.index;

import javax.swing.table.AbstractTableModel;

import rentarel.ssi.jdtrektools.Orientation;

public class OrientSolnTableModel extends AbstractTableModel {
	private static final int NUM=0,
			RESID=1,
			ROT1=2,
			ROT2=3,
			ROT3=4;
	private static final int NUM_COLUMNS=5;
	private final OrientSolution[] solutions;

	public OrientSolnTableModel(OrientSolution[] solutions) {
		// The array is copied, so later changes to the caller's array don't change the rows, but
		// the OrientSolution objects themselves are shared.
		this.solutions=solutions.clone();
	}
	public String getColumnName(int column) {
		// A column outside 0 to 4 gets an empty header.
		String name="";
		switch (column) {
		case NUM:
			name="Number";
			break;
		case RESID:
			name="Resid";
			break;
		case ROT1:
			name="Rot1";
			break;
		case ROT2:
			name="Rot2";
			break;
		case ROT3:
			name="Rot3";
			break;
		default:
			break;
		}
		return name;
	}
	
	public Class getColumnClass(int column) {
		// AbstractTableModel reports Object for every column, so cells show as the plain strings
		// from getValueAt.
		return super.getColumnClass(column);
	}
	
	public int getColumnCount() {
		return NUM_COLUMNS;
	}
	
	public int getRowCount() {
		return solutions.length;
	}
	
	public Object getValueAt(int row, int column) {
		// Any column outside the five yields null.
		String value=null;
		OrientSolution solution=solutions[row];
		Orientation orientation=solution.getOrientation();
		switch (column) {
		case NUM:
			value=String.valueOf(solution.getNumber());
			break;
		case RESID:
			value=String.valueOf(solution.getResidual());
			break;
		case ROT1:
			value=String.valueOf(orientation.getRot1());
			break;
		case ROT2:
			value=String.valueOf(orientation.getRot2());
			break;
		case ROT3:
			value=String.valueOf(orientation.getRot3());
			break;
		default:
			break;
		}
		return value;
	}
	/**
	 * Here the index is a row, because each solution has exactly one row.
	 */
	public int getSolutionNumber(int index) {
		return solutions[index].getNumber();
	}
}

/*
 * A read-only table model that shows each Solution across two rows. Row 2k holds number, residual,
 * space group, Cent, crystal system and the three cell lengths. Row 2k+1 leaves the first four
 * columns blank and holds the volume and the three angles. Headers contain a newline so that
 * MultiLineHeaderRenderer draws them as two lines, matching the row pairs.
 */
package rentarel.ssi.dtrek.index;

import javax.swing.table.AbstractTableModel;

import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.SpaceGroup;
import rentarel.ssi.corex.crystal.UnitCell;

public class SolnTableModel extends AbstractTableModel {
	/**
	 * These indexes are package-visible so JSolutionDialog can widen columns by position.
	 */
	static final int NUM=0,
			RESID=1, SG=2, 	CENT=3, BRAV_VOL=4, 
			A_ALPHA=5, B_BETA=6, C_GAMMA=7;
	private static final int NUM_COLUMNS=8;
	private final Solution[] solutions;

	public SolnTableModel(Solution[] solutions) {
		this.solutions=solutions.clone();
	}
	public String getColumnName(int column) {
		String name="";
		switch (column) {
		case NUM:
			// The leading newline leaves the top line empty, so single names sit on the bottom
			// line beside the two-line headers.
			name="\nNumber";
			break;
		case RESID:
			name="\nResid";
			break;
		case SG:
			name="\nSG";
			break;
		case CENT:
			name="\nCent";
			break;
		case BRAV_VOL:
			name="Brav\nVolume";
			break;
		case A_ALPHA:
			// Each cell header stacks two UnitCell parameter names, in the same order as the
			// lengths on the even row and the angles on the odd row.
			name=UnitCell.getName(0)+"\n"+UnitCell.getName(3);
			break;
		case B_BETA:
			name=UnitCell.getName(1)+"\n"+UnitCell.getName(4);
			break;
		case C_GAMMA:
			name=UnitCell.getName(2)+"\n"+UnitCell.getName(5);
			break;
		default:
			break;
		}
		return name;
	}
	
	public Class getColumnClass(int column) {
		return super.getColumnClass(column);
	}
	
	public int getColumnCount() {
		return NUM_COLUMNS;
	}
	
	public int getRowCount() {
		// Two rows per solution; for example, three solutions give six rows.
		return solutions.length*2;
	}
	
	public Object getValueAt(int row, int column) {
		// Each solution takes two rows; the second row leaves the first columns empty
		if ((row%2==1)&&(column<BRAV_VOL)) {
			return null;
		}
		else {
			Object value=null;
			// Integer halving maps both rows of a pair to the same solution, for example rows 4
			// and 5 both map to solution 2.
			int solutionIndex=row/2;
			Solution solution=solutions[solutionIndex];
			Crystal crystal=solution.getCrystal();
			UnitCell unitCell=crystal.getUnitCell();
			switch (column) {
			case NUM:
				value=String.valueOf(solution.getNumber());
				break;
			case RESID:
				value=String.valueOf(solution.getResidual());
				break;
			case SG:
				SpaceGroup spaceGroup=crystal.getSpaceGroup();
				// The space group is shown as its number followed by its name in brackets.
				value=spaceGroup.getNumber()+ " ("+spaceGroup.getName()+")";
				break;
			case CENT:
				value=solution.getCent();
				break;
			case BRAV_VOL:
				if (row%2==0) {
					// In this column the even row shows the crystal system and the odd row the
					// volume.
					value=crystal.getSpaceGroup().getSystem();
				}
				else {
					value=String.valueOf(solution.getVolume());
				}
				break;
			case A_ALPHA: 
				if (row%2==0) {
					value=String.valueOf(unitCell.getA());
				}
				else {
					value=String.valueOf(unitCell.getAlpha());
				}
				break;
			case B_BETA: 
				if (row%2==0) {
					value=String.valueOf(unitCell.getB());
				}
				else {
					value=String.valueOf(unitCell.getBeta());
				}
				break;
			case C_GAMMA:
				if (row%2==0) {
					value=String.valueOf(unitCell.getC());
				}
				else {
					value=String.valueOf(unitCell.getGamma());
				}
				break;
			default:
				break;
			}
			return value;
		}
	}
	/**
	 * The index is a solution index, not a table row, so callers halve the row first, as
	 * JSolutionDialog does.
	 */
	protected String getSolutionNumber(int index) {
		return solutions[index].getNumber();
	}
}

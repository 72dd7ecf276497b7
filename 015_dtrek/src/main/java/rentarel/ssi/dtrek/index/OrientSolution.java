/*
 * Holds one orientation solution: its number, residual, Orientation and UnitCell. The fields are
 * final, but the Orientation and UnitCell are kept by reference as passed in. OrientSolnTableModel
 * reads the number, residual and orientation.
 */
package rentarel.ssi.dtrek.index;

import rentarel.ssi.corex.crystal.UnitCell;
import rentarel.ssi.jdtrektools.Orientation;

public class OrientSolution {
	private final int number;
	private final double residual;
	private final Orientation orientation;
	private final UnitCell cell;
	public OrientSolution(int number, double residual, Orientation orientation, UnitCell cell) {
		this.number=number;
		this.residual=residual;
		this.orientation=orientation;
		this.cell=cell;
	}
	public UnitCell getCell() {
		return cell;
	}
	/**
	 * The number identifying this solution.
	 */
	public int getNumber() {
		return number;
	}
	public Orientation getOrientation() {
		return orientation;
	}
	public double getResidual() {
		return residual;
	}
}

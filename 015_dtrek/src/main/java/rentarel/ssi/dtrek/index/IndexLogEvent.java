package rentarel.ssi.dtrek.index;

import java.util.EventObject;

import rentarel.ssi.corex.crystal.Crystal;

/**
 * A listing found by the IndexLogParser. Depending on the listing, one of solutions, orientations
 * or crystal is set.
 * 
 * @see IndexLogListener
 */
public class IndexLogEvent extends EventObject {

	private final Solution[] solutions;

	private final OrientSolution[] orientations;

	private final Crystal crystal;

	public IndexLogEvent(Object source, Solution[] solutions) {
		super(source);
		this.solutions = solutions.clone();
		orientations = null;
		crystal = null;
	}

	public IndexLogEvent(Object source, OrientSolution[] orientations) {
		super(source);
		solutions = null;
		this.orientations = orientations.clone();
		crystal = null;
	}

	public IndexLogEvent(Object source, Crystal crystal) {
		super(source);
		solutions = null;
		orientations = null;
		this.crystal = crystal;
	}

	public Solution[] getSolutions() {
		return solutions;
	}

	public OrientSolution[] getOrientations() {
		return orientations;
	}

	public Crystal getCrystal() {
		return crystal;
	}
}

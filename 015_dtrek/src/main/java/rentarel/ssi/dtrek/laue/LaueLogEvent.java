package rentarel.ssi.dtrek.laue;

import java.util.EventObject;

import rentarel.ssi.corex.crystal.UnitCell;

/**
 * An event that occurs indicating something happened that is of interest (according to the
 * LaueLogParser) in the log file. Depending on the type of event one of the additional parameters
 * may be set. See the specific method listed below.
 * 
 * 
 * @see LaueLogListener
 * 
 */
public class LaueLogEvent extends EventObject {

	/** The solutions table. */
	private final ResultsTable results;

	/**
	 * Two cells from the incompatible-cell message. Set only by the cells constructor.
	 */
	private final UnitCell[] cells;

	/** The filename contained in the write reindexed message. */
	private final String refFilename;

	/**
	 * Event with no payload, used for the reindex prompt.
	 */
	public LaueLogEvent(Object source) {
		super(source);
		results = null;
		cells = null;
		refFilename = null;
	}

	public LaueLogEvent(Object source, UnitCell[] cells) {
		super(source);
		results = null;
		// The array is copied, so later changes by the caller don't show. The UnitCell objects are
		// shared, and getCells returns the internal array.
		this.cells = cells.clone();
		refFilename = null;
	}

	/**
	 * Creates a resultsFound event.
	 */
	public LaueLogEvent(Object source, ResultsTable results) {
		super(source);
		this.results = results;
		cells = null;
		refFilename = null;
	}

	/**
	 * Creates a LaueLogEvent with the specified write reindexed filename.
	 */
	public LaueLogEvent(Object source, String refFilename) {
		super(source);
		results = null;
		cells = null;
		this.refFilename = refFilename;
	}

	/**
	 * Returns the Laue solutions table.
	 * 
	 * @see LaueLogParser#fireResultsFound(ResultsTable)
	 * @see LaueLogListener#resultsFound(LaueLogEvent)
	 */
	public ResultsTable getResults() {
		return results;
	}

	public UnitCell[] getCells() {
		return cells;
	}

	/**
	 * Returns the filename of the reindexed reflections file.
	 * 
	 * @see LaueLogParser#fireWriteReindexed(String)
	 * @see LaueLogListener#writeReindexed(LaueLogEvent)
	 */
	public String getRefFilename() {
		return refFilename;
	}

}

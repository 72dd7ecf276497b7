package rentarel.ssi.dtrek.index;

import rentarel.ssi.dtrek.LogListener;

/**
 * A listener for the listings of a dtindex log.
 * 
 * @see IndexLogParser
 */
public interface IndexLogListener extends LogListener {

	/**
	 * Called on the Swing event thread with the table of indexing solutions.
	 */
	public void solutionsFound(IndexLogEvent event);

	/**
	 * Called on the Swing event thread with the table of orientations.
	 */
	public void orientationsFound(IndexLogEvent event);

	/**
	 * Called on the Swing event thread with the crystal that indexing settled on.
	 */
	public void finalListing(IndexLogEvent event);
}

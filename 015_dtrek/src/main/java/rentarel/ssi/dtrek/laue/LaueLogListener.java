package rentarel.ssi.dtrek.laue;

import rentarel.ssi.dtrek.LogListener;

/**
 * A listener for special log file messages. Of course, a LogListener is also notified for every new
 * line.
 * 
 * 
 * @see LaueLogParser
 * 
 */
public interface LaueLogListener extends LogListener {

	/**
	 * Called on the Swing event thread, since the parser dispatches through invokeLater.
	 */
	public void resultsFound(LaueLogEvent event);

	public void reindexPrompt(LaueLogEvent event);

	/**
	 * getCells holds two cells for the choice.
	 */
	public void changeCellPrompt(LaueLogEvent event);

	public void writeReindexed(LaueLogEvent event);
}

/*
 * Log listener that is handed each space group results table the log parser finds.
 */
package rentarel.ssi.dtrek.spacegroup;

import rentarel.ssi.dtrek.LogListener;

public interface SpaceGroupLogListener extends LogListener
{
	public void tablePrompt(SpaceGroupLogEvent event);
}

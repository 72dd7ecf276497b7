/*
 * Event that carries a parsed ResultsTable to listeners; its source is the parser that read the
 * table.
 */
package rentarel.ssi.dtrek.spacegroup;

import java.util.EventObject;

public class SpaceGroupLogEvent extends EventObject
{
	private final ResultsTable results;
	
	public SpaceGroupLogEvent(Object source, ResultsTable aResults)
	{
		super(source);
		this.results = aResults;
	}
	
	public ResultsTable getResults()
	{
		return results;
	}
}

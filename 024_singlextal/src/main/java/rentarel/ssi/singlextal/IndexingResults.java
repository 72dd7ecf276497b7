/*
 * Immutable pairing of a crystal with a collection schedule, both fixed at construction and
 * exposed only through getters.
 */
package rentarel.ssi.singlextal;

import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.singlextal.Schedule;

public class IndexingResults
{
	private final Crystal crystal;
	private final Schedule strategy;

	public IndexingResults( Crystal crystal, Schedule strategy )
	{
		this.crystal = crystal;
		this.strategy = strategy;
	}

	public Crystal getCrystal( ) { return crystal; }

	public Schedule getStrategy( ) { return strategy; }

}

package rentarel.ssi.corex.singlextal;

import java.util.EventListener;

/**
 * A listener to changes in a schedule.
 */
public interface ScheduleListener extends EventListener
{
	/**
	 * Called before the scan is added; the index is its future position.
	 */
	void scanInserting(final ScheduleEvent evt);

	void scanInserted(final ScheduleEvent evt);

	/**
	 * Called before removal; the index is the scan's current position.
	 */
	void scanRemoving(final ScheduleEvent evt);

	void scanRemoved(final ScheduleEvent evt);
}

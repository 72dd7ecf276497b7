package rentarel.ssi.corex.singlextal;

import java.util.EventObject;

/**
 * Carries the schedule as source, together with the affected scan and its position in the list for
 * the change.
 */
public class ScheduleEvent extends EventObject
{
	private final Scan scan;
	private final int index;

	public ScheduleEvent(
			final Schedule schedule,
			final Scan scan,
			final int index)
	{
		super(schedule);
		this.scan = scan;
		this.index = index;
	}

	public Schedule getSchedule()
	{
		return (Schedule) getSource();
	}

	public int getIndex()
	{
		return index;
	}

	public Scan getScan()
	{
		return scan;
	}
}

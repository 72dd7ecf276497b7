package rentarel.ssi.corex.singlextal;

/**
 * Empty implementations of all four callbacks, so subclasses override only those they need.
 */
public class ScheduleAdapter implements ScheduleListener
{

	public void scanInserting(final ScheduleEvent evt)
	{
	}

	public void scanInserted(final ScheduleEvent evt)
	{
	}

	public void scanRemoving(final ScheduleEvent evt)
	{
	}

	public void scanRemoved(final ScheduleEvent evt)
	{
	}

}

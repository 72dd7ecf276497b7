/*
 * Ordered list of scans that tells registered ScheduleListeners before and after each insertion or
 * removal made through its methods, passing the scan and its position. Scans are matched by
 * identity, not by equals. Every removal, including clear, passes through remove(Scan), so each
 * fires its own pair of events. The copy constructor shares the same Scan objects but starts with
 * no listeners and fires nothing.
 */
package rentarel.ssi.corex.singlextal;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

import rentarel.ssi.core.util.ListenerList;

public class Schedule
{
	private final LinkedList scans;
	private final ListenerList listeners = new ListenerList();

	public Schedule()
	{
		this.scans = new LinkedList();
	}

	public Schedule(final Schedule orig)
	{
		this.scans = new LinkedList();
		// Copies the references, so both schedules hold the same Scan objects.
		scans.addAll(orig.scans);
	}

	public void add(
			final Scan scan)
	{
		// null is rejected before any listener hears of it.
		if (scan == null)
			throw new IllegalArgumentException();

		// The scan goes to the end, so its index is the size before adding, and the same number is
		// passed to both events.
		fireScanInserting(scan, scans.size());
		scans.add(scan);
		fireScanInserted(scan, scans.size() - 1);
	}

	public void add(
			final int index,
			final Scan scan)
	{
		if (scan == null)
			throw new IllegalArgumentException();

		// index must lie from 0 to size; otherwise LinkedList throws, after scanInserting has
		// already fired.
		fireScanInserting(scan, index);
		scans.add(index, scan);
		fireScanInserted(scan, index);
	}

	public void remove(
			final Scan scan)
	{
		// The scan must be present; it is matched by identity, and its first occurrence is
		// removed.
		final int index = indexOf(scan);
		fireScanRemoving(scan, index);
		scans.remove(index);
		fireScanRemoved(scan, index);
	}

	public void remove(
			final int index)
	{
		remove(get(index));
	}

	public Scan get(
			final int index)
	{
		return (Scan) scans.get(index);
	}

	public boolean contains(
			final Scan scan)
	{
		return indexOf(scan) != -1;
	}

	public int indexOf(
			final Scan scan)
	{
		int i = 0;
		for (Iterator iter = scans.iterator(); iter.hasNext();)
		{
			final Object next = iter.next();
			// Identity comparison: an equal but distinct Scan is not found.
			if (next == scan)
				return i;

			i++;
		}

		return -1;
	}

	public int size()
	{
		return scans.size();
	}

	public void clear()
	{
		// Removes from the front one scan at a time, so listeners get a pair of events with index
		// 0 for each scan.
		while (scans.size() > 0)
			remove(get(0));
	}

	public void addAll(
			final Schedule sched)
	{
		// Each scan is added through add, so events fire for each one.
		for (int i = 0; i < sched.size(); i++)
			add(sched.get(i));
	}

	public Scan[] toArray()
	{
		return (Scan[]) scans.toArray(new Scan[scans.size()]);
	}

	public Iterator iterator()
	{
		// Returns the internal list's iterator; removing through it bypasses the schedule events.
		return scans.iterator();
	}

	public String toString()
	{
		return "[Schedule numScans = " + size() + "]";
	}

	public void addScheduleListener(final ScheduleListener listener)
	{
		listeners.add(listener);
	}

	public void removeScheduleListener(final ScheduleListener listener)
	{
		listeners.remove(listener);
	}

	protected void fireScanInserted(final Scan scan, final int index)
	{
		final EventListener[] list = listeners.getListenerList();
		final ScheduleEvent evt = new ScheduleEvent(this, scan, index);
		for (int i = 0; i < list.length; i++)
			((ScheduleListener) list[i]).scanInserted(evt);
	}

	protected void fireScanRemoved(final Scan scan, final int index)
	{
		final EventListener[] list = listeners.getListenerList();
		final ScheduleEvent evt = new ScheduleEvent(this, scan, index);
		for (int i = 0; i < list.length; i++)
			((ScheduleListener) list[i]).scanRemoved(evt);
	}

	protected void fireScanInserting(final Scan scan, final int index)
	{
		// The inserting and removing events fire before the list changes, so listeners still see
		// the old contents.
		final EventListener[] list = listeners.getListenerList();
		final ScheduleEvent evt = new ScheduleEvent(this, scan, index);
		for (int i = 0; i < list.length; i++)
			((ScheduleListener) list[i]).scanInserting(evt);
	}

	protected void fireScanRemoving(final Scan scan, final int index)
	{
		final EventListener[] list = listeners.getListenerList();
		final ScheduleEvent evt = new ScheduleEvent(this, scan, index);
		for (int i = 0; i < list.length; i++)
			((ScheduleListener) list[i]).scanRemoving(evt);
	}
}

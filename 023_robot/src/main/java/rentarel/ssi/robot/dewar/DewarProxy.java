/*
 * Defines dewar access with read/write locking, sample lookup and per-sample checkout, left to
 * subclasses. Its own part is a listener list that subclasses notify through
 * fireDewarContentsChanged. Callers such as DewarTableModel lock, take a snapshot, and register
 * for changes.
 */
package rentarel.ssi.robot.dewar;

import java.util.EventListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.ListenerList;

public abstract class DewarProxy {

	/**
	 * Flags passed to lock and unlock: false asks for a shared read lock, true for an exclusive
	 * write lock.
	 */
	public static final boolean READ = false;
	public static final boolean WRITE = true;
	
	private final ListenerList listeners = new ListenerList();
	
	protected final Logger logger = Logger.getLogger(getClass());
	
	public abstract int getSampleCount();

	public abstract int getSamplesPerMagazine();
	
	public abstract DewarContents getDewarContents();

	public abstract DewarSample getSample(int sampleId);

	public abstract void setSample(int sampleId, DewarSample sample);
	
	public abstract boolean isSampleAvailable(int sampleId);
	
	public abstract boolean checkoutSample(int sampleId);

	public abstract boolean checkinSample(int sampleId);
	
	public abstract void lock(boolean writeLock);

	public abstract void unlock(boolean writeLock);
	
	public void addDewarContentsListener(DewarContentsListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
		
	public void removeDewarContentsListener(DewarContentsListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Dispatches while holding the listener-list monitor, so add and remove calls wait until
	 * dispatch finishes; the event is built lazily, so nothing is allocated when there are no
	 * listeners.
	 */
	protected void fireDewarContentsChanged(int index) {
		synchronized (listeners) {
			DewarContentsEvent event = null;
			EventListener[] listenerArray = listeners.getListenerList();
			for (int i = 0; i < listenerArray.length; ++i) {
				if (event == null) event = new DewarContentsEvent(this, index);
				((DewarContentsListener)listenerArray[i]).dewarContentsChanged(event);
			}
		}
	}
}

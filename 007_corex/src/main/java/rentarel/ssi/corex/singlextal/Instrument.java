/*
 * Base for an instrument that queues scans and collects them one after another, with subclasses
 * supplying the hardware work such as exposure, the shutter and collecting a single scan. collect
 * and collectLater copy a schedule, append its scans to a FIFO queue, and then drain the head of
 * that queue while it belongs to the schedule, calling the abstract collect(Scan) for each scan.
 * Two static locks set the order: collectLock lets only one schedule be collected at a time across
 * all instances, and queueLock guards every read and change of the queue. One listener list holds
 * both kinds of listener: change events report state changes, and collection events report queue
 * changes and collection progress.
 */
package rentarel.ssi.corex.singlextal;

import java.awt.Component;
import java.io.File;
import java.util.EventListener;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.ExitHookContext;
import rentarel.ssi.core.ExitHookManager;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.SwingExitHook;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.instr.InstrumentException;
import rentarel.ssi.corex.instr.ShutterState;

public abstract class Instrument {

    /**
     * Static, so one collection runs at a time across every Instrument instance; collectImpl holds
     * it for the whole run, including initialize and each per-scan collect.
     */
    protected static final Object collectLock = new Object();
    /**
     * Static and shared by every instance; it guards each access to scanQueue and is released
     * before listeners are notified, so their callbacks run without it.
     */
    protected static final Object queueLock = new Object();

    /**
     * Shared singleton states compared by identity in setState and the exit hook; their comment
     * field can change, so a substate set through one instance is seen by every instance holding
     * the same constant.
     */
    public static final State UNKNOWN = new State("Unknown");
    public static final State IDLE = new State("Idle");
    public static final State IN_USE = new State("In use");
    public static final State ABORTED = new State("Aborted");

    private final String name;


    protected GonioState crysGonio = null;  // may be null
    protected GonioState detGonio = null;   // may be null
    /**
     * Starts as UNKNOWN and changes only through setState, which also fires a change event.
     */
    private State state = UNKNOWN;

    /**
     * FIFO of Scan objects waiting for collection; the list is raw, so entries are cast back to
     * Scan when read.
     */
    private final LinkedList scanQueue = new LinkedList();

    /**
     * Holds both ChangeListener and CollectionListener entries; each fire method picks out its own
     * type with instanceof.
     */
    private final ListenerList listeners = new ListenerList();

	public Instrument(String name) {
        this.name = name;
        // Each instance registers its own hook, so exiting the application asks for confirmation
        // while this instrument is IN_USE.
        ExitHookManager.INSTANCE.addSwingHook(new InUseExitHook());
	}

    public String getName() {
        return name;
    }

    public GonioState getCrysGonio() { return crysGonio; }
	public GonioState getDetGonio() { return detGonio; }

    /**
     * Not all instruments will have a shutter.
     */
    public abstract ShutterState getShutter();

    public abstract void initialize(boolean onLine);

	/**
	 * Take direct beam image(s).
	 */
	public abstract void takeDirectBeamShots(boolean useShutter,
        double dbeamMM, int shots);

    public abstract void exposeAndRead(boolean useShutter, double dbeamMM,
        int numImages, boolean doRead);

	public abstract void openShutter(int sec, Component waitParent);
	
	
	
	/**
	 * Queues a schedule, then collects it.  Collection happens in a
	 * thread, so this method returns immediately.  See
	 * {@link #collect(Schedule)} for more details of collection sequence.
	 * @param   schedule to be collected.
	 */
	public void collectLater(Schedule schedule) {
	    final Schedule copy = new Schedule(schedule);
	    queue(schedule);
	    
	    String threadName = "Collecting schedule";
	    // The thread name carries the first scan's start number and that number plus its image
	    // count: a start of 10 with 5 images gives "Collecting schedule 10 - 15". An empty
	    // schedule keeps the plain name.
	    if (copy.size() > 0) {
	        Scan s = copy.get(0);
	        int firstNum = s.getStartImageNumber().intValue();
	        int lastNum = firstNum + s.getNumImages().intValue();
	        threadName += " " + firstNum + " - " + lastNum;  
	    }
	    
	    // Collection failures are reported through Status.dispatchMessage rather than thrown,
	    // because the caller has already returned.
	    new Thread(threadName) {
	        public void run() {
	            try {
	                collectImpl(copy);
	            } catch (InstrumentException e) {
	                Status.dispatchMessage("Unable to collect: " + e, "Error");
	            }
	        }
	    }.start();
	}
	
    /**
     * Queues a schedule, then collects it.
     * @param schedule schedule to be collected.
     */
	public void collect(Schedule schedule) throws InstrumentException {
	    // Runs on the calling thread and blocks on collectLock until any other collection
	    // finishes.
	    Schedule sched = new Schedule(schedule);
	    queue(sched);
		collectImpl(sched); 
	}
	
	
	/**
	 * Holding collectLock for the whole run keeps any other schedule from starting until this one
	 * stops draining the queue.
	 */
	private void collectImpl(Schedule schedule) throws InstrumentException {	    
	    synchronized (collectLock) {
	        // initialize(false) runs once before each schedule; the subclass decides what the flag
	        // means.
	        initialize(false);
	        try {
	            // Scans are collected from the head of the shared queue while the head belongs to
	            // this schedule. This stops at an empty queue or at the first scan queued by
	            // someone else. The head is checked and removed in one step under queueLock.
	            Scan next;
	            while ((next = dequeueIfIn(schedule)) != null) {
	                collect(next);
	            }
	        } catch (InstrumentException ex) {
	            // On failure, this schedule's remaining scans at the head of the queue are
	            // removed, each firing scanDequeued, so they don't sit in front of the next
	            // schedule; the exception is then rethrown.
	            while (dequeueIfIn(schedule) != null) {
	            }
	            throw ex;
	        }
	    }
	}
    
	/**
	 * Subclass hook that collects one scan. collectImpl calls it with collectLock held, and an
	 * exception from it ends the schedule and clears that schedule's remaining scans from the
	 * queue head.
	 */
	protected abstract void collect(Scan scan) throws InstrumentException;
	
	/**
	 * A null schedule matches any scan, which is how dequeueAll drains everything. Returns null
	 * when the queue is empty or its head is not in the schedule. scanDequeued fires only for a
	 * scan that was removed, after queueLock is released.
	 */
	private Scan dequeueIfIn(Schedule schedule) {
	    Scan scan = null;
	    synchronized (queueLock) {
	        if (!scanQueue.isEmpty() && (schedule == null || schedule.contains((Scan) scanQueue.getFirst()))) {
	            scan = (Scan) scanQueue.removeFirst();
	        }
	    }
	    if (scan != null) {
	        fireScanDequeued(scan);
	    }
	    return scan;
	}
	
	/**
	 * Appends the scans in array order, taking the lock and firing scanQueued once per scan, so
	 * scans queued by another thread can land between them.
	 */
	private void queue(Schedule schedule) {
	    Scan[] scans = schedule.toArray();
	    for (int i = 0; i < scans.length; ++i) {
	        queue(scans[i]);
	    }
	}
    
    private void queue(Scan scan) {
        synchronized (queueLock) {
            scanQueue.add(scan);
        }
        fireScanQueued(scan);
    }
    
    /**
     * @return true if there are scans in the queue.
     */
    public boolean scansAreQueued() {
        boolean flag = false;
        synchronized (Instrument.queueLock) {
            flag = !scanQueue.isEmpty();
        }
        return flag;
    }
    
    /**
     * Looks at, but does not remove, the next scan from the queue.
     * @return next scan from the queue.
     */
    public Scan peek() {
        Scan scan = null;
        synchronized (Instrument.queueLock) {
            // Precondition: the queue is not empty. With assertions off, an empty queue makes
            // getFirst throw NoSuchElementException.
            assert !scanQueue.isEmpty();
            scan = (Scan) scanQueue.getFirst();
        }
        return scan;
    }

    public void dequeueAll() {
        // Removes scans one at a time, firing scanDequeued for each, until dequeueIfIn finds the
        // queue empty.
        while (dequeueIfIn(null) != null) { }
    }

    public Scan dequeue() {
        Object ret = null;
        synchronized (queueLock) {
            // Same precondition as peek; with assertions off, removeFirst throws
            // NoSuchElementException on an empty queue.
            assert !scanQueue.isEmpty();
            ret = scanQueue.removeFirst();
        }
        Scan scan = (Scan) ret;
        fireScanDequeued(scan);
        return scan;
    }
    
    public Scan dequeue(Scan scan) {
        synchronized (queueLock) {
            assert scanQueue.contains(scan);
            // Removes the first entry equal to scan. With assertions off, scanDequeued still fires
            // when the scan was not in the queue.
            scanQueue.remove(scan);
        }
        fireScanDequeued(scan);
        return scan;
    }
    
    
	
    public void addChangeListener(final ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(final ChangeListener l) {
        listeners.remove(l);
    }

    public void addCollectionListener(final CollectionListener l) {
        listeners.add(l);
    }

    public void removeCollectionListener(final CollectionListener l) {
        listeners.remove(l);
    }

    public abstract ScanFactory getScanFactory();
    public abstract ScanTclCodec getScanTclCodec();
    public abstract ScanXmlCodec getScanXmlCodec();

    protected void fireStateChanged() {
        final EventListener[] l = listeners.getListenerList();
        // One event, with this instrument as its source, is shared by every ChangeListener;
        // CollectionListeners in the same list are skipped.
        final ChangeEvent evt = new ChangeEvent(this);
        for (int i = 0; i < l.length; i++) {
            if (l[i] instanceof ChangeListener) {
                ((ChangeListener) l[i]).stateChanged(evt);
            }
        }
    }

    protected void fireScanQueued(final Scan scan) {
        final EventListener[] l = listeners.getListenerList();
        final CollectionEvent evt = new CollectionEvent(this, scan);
        for (int i = 0; i < l.length; i++) {
            if (l[i] instanceof CollectionListener) {
                ((CollectionListener) l[i]).scanQueued(evt);
            }
        }
    }

    protected void fireScanDequeued(final Scan scan) {
        final EventListener[] l = listeners.getListenerList();
        final CollectionEvent evt = new CollectionEvent(this, scan);
        for (int i = 0; i < l.length; i++) {
            if (l[i] instanceof CollectionListener) {
                ((CollectionListener) l[i]).scanDequeued(evt);
            }
        }
    }

    protected void fireScanCollecting(final Scan scan) {
        final EventListener[] l = listeners.getListenerList();
        final CollectionEvent evt = new CollectionEvent(this, scan);
        for (int i = 0; i < l.length; i++) {
            if (l[i] instanceof CollectionListener) {
                ((CollectionListener) l[i]).scanCollecting(evt);
            }
        }
    }

    protected void fireScanCollected(final Scan scan, final int numCollected) {
        final EventListener[] l = listeners.getListenerList();
        // The event carries numCollected along with the scan.
        final CollectionEvent evt = new CollectionEvent(this, scan, numCollected);
        for (int i = 0; i < l.length; i++) {
            if (l[i] instanceof CollectionListener) {
                ((CollectionListener) l[i]).scanCollected(evt);
            }
        }
    }

    protected void fireImageCollected(final Scan scan, final File file) {
        final EventListener[] l = listeners.getListenerList();
        final CollectionEvent evt = new CollectionEvent(this, scan, file);
        for (int i = 0; i < l.length; i++) {
            if (l[i] instanceof CollectionListener) {
                ((CollectionListener) l[i]).imageCollected(evt);
            }
        }
    }
    
    /**
     * Unlike the other fire methods, this one takes an event the caller has already built, so the
     * caller chooses its contents.
     */
    protected void fireCollectionUpdate(final CollectionEvent evt) {
        final EventListener[] l = listeners.getListenerList();
        for (int i = 0; i < l.length; i++) {
            if (l[i] instanceof CollectionListener) {
                ((CollectionListener) l[i]).collectionUpdate(evt);
            }
        }
    }
    
    public abstract void abort();
    
    /**
     * The base version always throws; callers can check supportsStopCollection, which returns
     * false here, before calling it.
     */
    public void stopCollection() { throw new UnsupportedOperationException(); }
    
    public boolean supportsStopCollection() { return false; }
    
    public abstract void resetAbort();
    
    public State getState() { return state; }
    /**
     * The comment is cleared on the state being left, not on the new one. A change event fires
     * even when newState is the current state.
     */
    protected void setState(final State newState) {
        if (state != newState) {
            // Reset substate if state changed
            state.setComment("");
        }
        state = newState;
        fireStateChanged();
    }

    /**
     * The constructor is private and only Instrument's four constants create instances, so
     * identity comparison between states is reliable.
     */
    public static class State {
        private final String name;
        private String comment = "";

        private State(final String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        public String getComment() {
            return comment;
        }

        private void setComment(String newComment) {
            assert newComment != null;
            this.comment = newComment;
        }
    }


    private class InUseExitHook implements SwingExitHook {
        public boolean exit(final ExitHookContext ctxt) {
            // Returning true lets the exit go ahead; when the instrument is not IN_USE there is
            // nothing to confirm.
            if (getState() != Instrument.IN_USE) { return true; }
            final String q = "The instrument is in use.  Are you sure you want to exit?";
            // The exit goes ahead only if the user picks Yes; No or closing the dialog returns
            // false.
            return (JOptionPane.showConfirmDialog(ctxt.getParentWindow(), q, "Exit "+ctxt.getAppName(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);            
        }
    }


    /**
     * Sets the comment on the current shared State constant and notifies ChangeListeners; the next
     * real state change clears it.
     */
    public void setSubState(String string) {
        state.setComment(string);
        fireStateChanged();
    }
}

/*
 * Tracks the lifecycle state of a Tcl server and sends message and state events to registered
 * listeners. execute wraps the subclass's executeImpl between executing and executed
 * notifications, while subclasses report progress through setState, setTerminated and
 * fireTclStringReceived. TclStreamListener and ChangeListener entries share one general
 * ListenerList and are told apart by instanceof when events fire. A map from command name to its
 * own ListenerList adds listeners that hear only messages with that command, and they are notified
 * after the general ones.
 */
package rentarel.ssi.core.comm;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.util.ListenerList;

public abstract class TclServerProxy {

    /**
     * The State constructor is private, so these five constants are the only states, and they are
     * compared by identity, as getExitValue does with ==.
     */
    public static final State UNKNOWN = new State("Unknown");
    public static final State AVAILABLE = new State("Available");
    public static final State IN_USE = new State("In use");
    public static final State ABORTED = new State("Aborted");
    public static final State TERMINATED = new State("Terminated");

    /**
     * Changed only through setState or setTerminated, both synchronized like getState.
     */
    private State state = UNKNOWN;
    /**
     * Meaningful only once state is TERMINATED; getExitValue refuses to return it before then.
     */
    private int exitValue = 0;
    private final ListenerList listeners = new ListenerList();
    /**
     * Maps a command name to the ListenerList of listeners registered for just that command; a
     * list is created on first registration and stays in the map even when emptied.
     */
    private final Map specificListeners = new HashMap();

    /**
     * Listeners first see executing with msg, then executeImpl runs, then executed carries both
     * result and msg; if executeImpl throws, executed is not fired.
     */
    public final TclParams execute(final TclParams msg) {
        fireExecuting(msg);
        TclParams result = executeImpl(msg);
        fireExecuted(result, msg);
        return result;
    }

    protected abstract TclParams executeImpl(final TclParams msg);
    public abstract TclParams sendImmediately(final TclParams msg);
    public abstract String sendImmediately(String msg);
    public abstract TclParams abort();
    public abstract void resetAbort();

    public synchronized State getState() {
        return state;
    }

    public synchronized int getExitValue() {
        if (state == TERMINATED) {
            return exitValue;
        }
        throw new IllegalThreadStateException("The server has not yet terminated");
    }

    /**
     * fireStateChanged runs while this monitor is held, so ChangeListeners execute synchronized on
     * the proxy, and they are notified even when the new state equals the old one.
     */
    protected synchronized void setState(final State state) {
        this.state = state;
        fireStateChanged();
    }

    /**
     * The exit code is stored before the state changes, so a listener reacting to TERMINATED can
     * already read it through getExitValue.
     */
    protected synchronized void setTerminated(final int code) {
        this.exitValue = code;
        setState(TERMINATED);
    }

    public void addTclStreamListener(final TclStreamListener l) {
        listeners.add(l);
    }

    public void addTclStreamListener(final String command, final TclStreamListener l) {
        ListenerList list = (ListenerList) specificListeners.get(command);
        if (list == null) {
            list = new ListenerList();
            specificListeners.put(command, list);
        }
        list.add(l);
    }

    public void removeTclStreamListener(final TclStreamListener l) {
        listeners.remove(l);
    }

    /**
     * A command with no registered list is ignored.
     */
    public void removeTclStreamListener(final String command, final TclStreamListener l) {
        ListenerList list = (ListenerList) specificListeners.get(command);
        if (list != null) {
            list.remove(l);
        }
    }

    /**
     * Shares the general list with stream listeners; the fire methods pick out each kind with
     * instanceof.
     */
    public void addChangeListener(final ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(final ChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Returns a view that exposes only listener registration and forwards every call to this
     * proxy.
     */
    public TclStreamBroadcaster createTclStreamBroadcaster() {
        return new TclStreamBroadcaster() {
            public void addTclStreamListener(final TclStreamListener listener) {
                TclServerProxy.this.addTclStreamListener(listener);
            }
            public void addTclStreamListener(final String commandName, final TclStreamListener listener) {
                TclServerProxy.this.addTclStreamListener(commandName, listener);
            }
            public void removeTclStreamListener(final TclStreamListener listener) {
                TclServerProxy.this.removeTclStreamListener(listener);
            }
            public void removeTclStreamListener(final String commandName, final TclStreamListener listener) {
                TclServerProxy.this.removeTclStreamListener(commandName, listener);
            }
        };
    }

    /**
     * A listener registered both generally and for msg's command receives the event twice.
     */
    protected void fireTclStringReceived(final TclParams msg) {
        fireTclStringReceived(msg, listeners);
        ListenerList list = (ListenerList) specificListeners.get(msg.getCommand());
        if (list != null) {
            fireTclStringReceived(msg, list);
        }
    }

    protected void fireExecuting(final TclParams msg) {
        fireExecuting(msg, listeners);
        ListenerList list = (ListenerList) specificListeners.get(msg.getCommand());
        if (list != null) {
            fireExecuting(msg, list);
        }
    }

    protected void fireExecuted(final TclParams result, final TclParams msg) {
        fireExecuted(result, msg, listeners);
        ListenerList list = (ListenerList) specificListeners.get(msg.getCommand());
        if (list != null) {
            fireExecuted(result, msg, list);
        }
    }

    /**
     * One event object is shared by all listeners in the list, and ChangeListener entries are
     * skipped.
     */
    protected void fireTclStringReceived(final TclParams msg, final ListenerList list) {
        Object[] listeners = list.getListenerList();
        TclStreamEvent e = new TclStreamEvent(this, msg);
        for (int i = 0; i  < listeners.length; i++) {
            if (listeners[i] instanceof TclStreamListener) {
                ((TclStreamListener) listeners[i]).tclStringReceived(e);
            }
        }
    }

    protected void fireExecuting(final TclParams msg, final ListenerList list) {
        Object[] listeners = list.getListenerList();
        TclStreamEvent e = new TclStreamEvent(this, msg);
        for (int i = 0; i  < listeners.length; i++) {
            if (listeners[i] instanceof TclStreamListener) {
                ((TclStreamListener) listeners[i]).executing(e);
            }
        }
    }

    protected void fireExecuted(final TclParams result, final TclParams msg,
    		final ListenerList list) {
        Object[] listeners = list.getListenerList();
        TclStreamEvent e = new TclStreamEvent(this, result, msg);
        for (int i = 0; i  < listeners.length; i++) {
            if (listeners[i] instanceof TclStreamListener) {
                ((TclStreamListener) listeners[i]).executed(e);
            }
        }
    }


    /**
     * Only the general list is used, since command-specific lists hold only stream listeners.
     */
    protected void fireStateChanged() {
        Object[] listeners = this.listeners.getListenerList();
        ChangeEvent e = new ChangeEvent(this);
        for (int i = 0; i  < listeners.length; i++) {
            if (listeners[i] instanceof ChangeListener) {
                ((ChangeListener) listeners[i]).stateChanged(e);
            }
        }
    }

    public static class State {

        private final String name;

        private State(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return name;
        }
    }
}

package rentarel.ssi.core.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

/** EventListener list with both strong and weak event listeners.
 */

public class WeakListenerList {

    /**
     * Strong listeners stay reachable until removed. Weak ones can be collected, and then drop out
     * of getListenerList.
     */
    protected transient LinkedList listeners = new LinkedList();
    protected transient LinkedList weakListeners = new LinkedList();
    
    
    /** @return an array of the live weak listeners followed by the strong listeners */
    public synchronized EventListener[] getListenerList() {
        // Removes dead weak references as a side effect. Each call builds a new array, with weak
        // listeners before strong ones.
        LinkedList deadListeners = new LinkedList();
        ArrayList liveListeners = new ArrayList();
        // harvest dead listeners
        for(WeakReference ref : (LinkedList<WeakReference>)weakListeners) {
            Object referent = ref.get();
            if( referent == null) deadListeners.add(ref);
            else liveListeners.add(referent);
        }
        weakListeners.removeAll(deadListeners);
        liveListeners.addAll(listeners);
        return (EventListener[])liveListeners.toArray(new EventListener[liveListeners.size()]);
    }

    /** Add a weakly referenced listener to the list. */
    public synchronized void addWeak(EventListener l) {
        assert l != null;
        weakListeners.add(new WeakReference(l));
    }
    public synchronized void add(EventListener l) {
        assert l != null;
        listeners.add(l);
    }

    /** Remove a weakly referenced listener from the list. */
    public synchronized void removeWeak(EventListener l) {
        assert l != null;
        WeakReference remove = null;
        // Compares by identity. The loop stops at the first match, so only one entry is removed.
        for (Iterator itr = weakListeners.iterator(); remove == null && itr.hasNext();) {
            WeakReference wr = (WeakReference) itr.next();
            if (wr.get() == l)
                remove = wr;
        }
        if (remove != null)
            weakListeners.remove(remove);
    }
    public synchronized void remove(EventListener l) {
        // Uses equals, unlike removeWeak. Only the first equal entry is removed.
        listeners.remove(l);
    }
}

package rentarel.ssi.image.prefs;

import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;

/**
 * Notifies listeners on every set, whether or not the value changed. Listeners run on the setting
 * thread while this object's lock is held.
 */
public class MutableObject {
  private       Object        object;
  private final ListenerList  listeners = new ListenerList();
  // The Set view is how we implement weak listeners.  We rely on the behavior
  // of the WeakHashMap, in which only the keys are held weakly.  Thus if there
  // are no strong references to a listener, the entry for that listener will
  // disappear on the next GC.
  private final WeakHashMap weakListeners = new WeakHashMap();

  public MutableObject(Object object) {
    this.object = object;
  }

  public synchronized Object getObject() {
    return object;
  }

  public synchronized void setObject(Object object) {
    this.object = object;
    fireStateChanged();
  }

  /**
   * Strong and package-private. The preference write-back uses this so its listener cannot be
   * collected.
   */
  synchronized void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  synchronized void removeChangeListener(ChangeListener l) {
    listeners.remove(l);
  }

  public synchronized void addChangeListenerWeak(ChangeListener l) {
    // Only the key matters here. The caller must keep the listener reachable, or it stops
    // receiving events.
    weakListeners.put(l, null);
  }

  public synchronized void removeChangeListenerWeak(ChangeListener l) {
    weakListeners.remove(l);
  }

  private void fireStateChanged() {
    ChangeEvent evt = new ChangeEvent(this);
    // Weak listeners run before strong ones.
    for (Iterator i = weakListeners.keySet().iterator(); i.hasNext(); ) {
      ((ChangeListener)i.next()).stateChanged(evt);
    }
    Object[] listenerList = listeners.getListenerList();
    for (int i = 0; i < listenerList.length; i++) {
      ((ChangeListener)listenerList[i]).stateChanged(evt);
    }
  }


}

/*
 * Holds the currently selected reflection and notifies registered ChangeListeners whenever it is
 * set, so views such as the properties panel can refresh.
 */
package rentarel.ssi.image.tools.refln;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.jdtrektools.refln.Refln;

public class MutableRefln {

    private Refln refln;
    private final ListenerList listeners = new ListenerList();

    public Refln getRefln() {
        return refln;
    }

    /**
     * Fires on every call, even when the reflection is unchanged or null.
     */
    public void setRefln(Refln r) {
        this.refln = r;
        fireStateChanged();
    }

    public void addChangeListener(ChangeListener cl) {
        listeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(cl);
    }

    /**
     * Every listener receives the same event, with this holder as its source.
     */
    protected void fireStateChanged() {
        EventListener[] el = listeners.getListenerList();
        ChangeEvent evt = new ChangeEvent(this);
        for (int i = 0; i < el.length; i++) {
            ChangeListener l = (ChangeListener) el[i];
            l.stateChanged(evt);
        }
    }
}
// vim:ts=4:sw=4:tw=78

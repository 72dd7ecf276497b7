package rentarel.ssi.singlextal.sample;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;

/**
 * Class representing the current sample. Allows classes to register as change listeners to receive
 * a notification event when the current sample is changed.
 * 
 */
public class CurrentSample {

    /**
     * The current sample
     */
    private static Sample sample = null;

    /**
     * The set of registered change listeners
     */
    private static final ListenerList listeners = new ListenerList();

    /**
     * Get the current sample
     * 
     * @return the current sample
     */
    public static Sample get() {
        return sample;
    }

    /**
     * Set the current sample
     * 
     * @param newSample the current sample
     */
    public static void set(Sample newSample) {
        sample = newSample;
        // Listeners are notified on every call, even when the same sample or null is set again.
        fireStateChanged();
    }

    /**
     * Register a change listener
     * 
     * @param listener the change listener
     */
    public static void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a change listener
     * 
     * @param listener the change listener
     */
    public static void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fire a state-changed event to all listeners
     */
    private static void fireStateChanged() {
        final EventListener[] listeners2 = listeners.getListenerList();
        // The class object is the event source because all state here is static and there is no
        // instance.
        final ChangeEvent event = new ChangeEvent(CurrentSample.class);
        // Listeners run on the caller's thread, in the order getListenerList returns them.
        for (int i = 0; i < listeners2.length; i++) {
            ((ChangeListener) listeners2[i]).stateChanged(event);
        }
    }
}

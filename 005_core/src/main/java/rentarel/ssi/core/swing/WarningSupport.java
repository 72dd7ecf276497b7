/*
 * Tracks keyed error, warning and busy-state messages, merges in those of any attached child
 * instances, and enables or disables registered components and actions to match. Every change to
 * the messages or the child set fires a change event. The constructor's own listener reacts to
 * each event by recomputing enabled states, and each child forwards its events to its parent
 * through changeListener, so a change anywhere below also updates the parent's controls. Busy
 * messages come only from the global Status listener, and only for state names registered first
 * with addBusyStateType. Busy-sensitive controls are disabled by errors or busy states, plain ones
 * by errors alone.
 */
package rentarel.ssi.core.swing;

import java.awt.Component;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.event.StatusAdapter;
import rentarel.ssi.core.util.ListenerList;

public final class WarningSupport {
    public static final String PROPERTY = "warningSupport";

    /**
     * Insertion-ordered maps, so getWarnings, getErrors and getBusyStates return messages in the
     * order their keys were last put.
     */
    private final Map warnings = new LinkedHashMap();
    private final Map errors = new LinkedHashMap();
    private final HashSet components = new HashSet();
    private final HashSet busyComponents = new HashSet();
    private final HashSet actions = new HashSet();
    private final HashSet busyActions = new HashSet();
    private final ListenerList listeners = new ListenerList();
    private final HashMap busyStateTypes = new HashMap();
    private final Map busyStates = new LinkedHashMap();
    private final HashSet composites = new HashSet();
    /**
     * Shared forwarder added to each composite: a child's change re-fires this instance's event,
     * which rechecks enabled states against the merged messages.
     */
    private final ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent event) {
            fireStateChanged();
        }
    };

    public WarningSupport() {
        // Registered here so every fireStateChanged, including ones forwarded from composites,
        // re-applies enabled states to all tracked components and actions.
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                updateEnabled();
            }
        });

        Status.addStatusListener(new StatusAdapter() {
            
            public void busyStateGained(String state) {
                if (busyStateTypes.containsKey(state)) {
                    // Keyed by the state name itself, so busyStateLost's remove(state) finds the
                    // same entry. Any warning or error stored under that key is cleared with it.
                    putBusyState(state, busyStateTypes.get(state).toString());
                }
            }

            public void busyStateLost(String state) {
                if (busyStateTypes.containsKey(state)) {
                    remove(state);
                }
            }
        });
    }

    /**
     * hasErrors and isBusy include composites, so a child's error disables this instance's
     * controls too.
     */
    private void updateEnabled() {
        boolean en = !hasErrors();

        for (Iterator i = components.iterator(); i.hasNext();) {
            ((Component) i.next()).setEnabled(en);
        }

        for (Iterator i = actions.iterator(); i.hasNext();) {
            ((AbstractAction) i.next()).setEnabled(en);
        }

        // Busy-sensitive controls need both no errors and no busy state.
        en = !hasErrors() && !(isBusy());

        for (Iterator i = busyComponents.iterator(); i.hasNext();) {
            ((Component) i.next()).setEnabled(en);
        }

        for (Iterator i = busyActions.iterator(); i.hasNext();) {
            ((AbstractAction) i.next()).setEnabled(en);
        }
    }

    public void putError(Object key, String msg) {
        // Removing first moves the key to the end of the insertion order. A plain put on an
        // existing key of a LinkedHashMap would keep its old position.
        errors.remove(key);
        errors.put(key, new Message(msg, null));
        fireStateChanged();
    }

    public void putError(Object key, ComponentFactory factory, String msg) {
        errors.remove(key);
        errors.put(key, new Message(msg, factory));
        fireStateChanged();
    }

    public void putWarning(Object key, String msg) {
        warnings.remove(key);
        warnings.put(key, new Message(msg, null));
        fireStateChanged();
    }

    public void putWarning(Object key, ComponentFactory factory, String msg) {
        warnings.remove(key);
        warnings.put(key, new Message(msg, factory));
        fireStateChanged();
    }

    private void putBusyState(String key, String msg) {
        busyStates.remove(key);
        busyStates.put(key, new Message(msg, null));
        fireStateChanged();
    }

    /**
     * One key can hold a warning, an error and a busy state at once, and all three are dropped.
     */
    public void remove(Object key) {
        warnings.remove(key);
        errors.remove(key);
        busyStates.remove(key);
        fireStateChanged();
    }

    public void removeAll() {
        warnings.clear();
        errors.clear();
        busyStates.clear();
        fireStateChanged();
    }

    public void addBusyStateType(String state) {
        // Unregistered names fall back to the generic "Busy" text.
        if (state.equals("xtal")) {
            addBusyStateType(state, "Crystal hardware is busy");
        } else if(state.equals("xray")) {
            addBusyStateType(state, "X-ray source is busy");
        } else if(state.equals("shutter")) {
            addBusyStateType(state, "Shutter is open");
        } else {
            addBusyStateType(state, "Busy");
        }
    }

    public void addBusyStateType(String state, String msg) {
        // A later call for the same state replaces the text, which is used from the next
        // busyStateGained on.
        busyStateTypes.put(state, msg);
    }

    public void addComponent(Component c) {
        addComponent(c, true);
    }

    /**
     * Only controls that are enabled at registration are tracked. A control passed in disabled is
     * ignored and is never enabled later by this object.
     */
    public void addComponent(Component c, boolean busy) {
        if (c.isEnabled()) {
            if (busy) {
                busyComponents.add(c);

                if (hasErrors() || isBusy()) {
                    c.setEnabled(false);
                }
            } else {
                components.add(c);

                if (hasErrors()) {
                    c.setEnabled(false);
                }
            }
        }
    }

    public void addAction(AbstractAction a) {
        addAction(a, true);
    }

    public void addAction(AbstractAction a, boolean busy) {
        if (a.isEnabled()) {
            if (busy) {
                busyActions.add(a);

                if (hasErrors() || isBusy()) {
                    a.setEnabled(false);
                }
            } else {
                actions.add(a);

                if (hasErrors()) {
                    a.setEnabled(false);
                }
            }
        }
    }

    /**
     * Own keys come first, then each composite's keys in HashSet iteration order. The
     * LinkedHashSet drops duplicate keys.
     */
    protected Set getWarningKeySet() {
        Set keys = new LinkedHashSet(warnings.keySet());

        for (Iterator i = composites.iterator(); i.hasNext();) {
            keys.addAll(((WarningSupport) i.next()).getWarningKeySet());
        }

        return keys;
    }

    protected Set getErrorKeySet() {
        Set keys = new LinkedHashSet(errors.keySet());

        for (Iterator i = composites.iterator(); i.hasNext();) {
            keys.addAll(((WarningSupport) i.next()).getErrorKeySet());
        }

        return keys;
    }

    public Message[] getWarnings() {
        Map warnMap = getWarningsImpl();

        return ((Message[]) warnMap.values().toArray(new Message[warnMap.size()]));
    }

    /**
     * A composite's entry overwrites the parent's entry for an equal key but keeps the parent's
     * position. For example, parent {a: X} and child {a: Y, b: Z} merge to [Y, Z].
     */
    private Map getWarningsImpl() {
        Map warnMap = new LinkedHashMap(warnings);

        for (Iterator i = composites.iterator(); i.hasNext();) {
            warnMap.putAll(((WarningSupport) i.next()).getWarningsImpl());
        }

        return warnMap;
    }

    public boolean hasWarnings() {
        return getWarnings().length > 0;
    }

    public Message[] getErrors() {
        Map errorMap = getErrorsImpl();

        return ((Message[]) errorMap.values().toArray(new Message[errorMap.size()]));
    }

    private Map getErrorsImpl() {
        Map errorMap = new LinkedHashMap(errors);

        for (Iterator i = composites.iterator(); i.hasNext();) {
            errorMap.putAll(((WarningSupport) i.next()).getErrorsImpl());
        }

        return errorMap;
    }

    public boolean hasErrors() {
        return getErrors().length > 0;
    }

    public Message[] getBusyStates() {
        Map busyMap = getBusyStatesImpl();

        return ((Message[]) busyMap.values().toArray(new Message[busyMap.size()]));
    }

    private Map getBusyStatesImpl() {
        Map busyMap = new LinkedHashMap(busyStates);

        for (Iterator i = composites.iterator(); i.hasNext();) {
            busyMap.putAll(((WarningSupport) i.next()).getBusyStatesImpl());
        }

        return busyMap;
    }

    public boolean isBusy() {
        return getBusyStates().length > 0;
    }

    /**
     * Fires at once so enabled states reflect the new child's current messages.
     */
    public void addComposite(WarningSupport ws) {
        composites.add(ws);
        ws.addChangeListener(changeListener);
        fireStateChanged();
    }

    public void removeComposite(WarningSupport ws) {
        composites.remove(ws);
        ws.removeChangeListener(changeListener);
        fireStateChanged();
    }

    /**
     * Detaches the forwarder from every child before clearing, so removed children no longer
     * trigger this instance's events.
     */
    public void removeAllComposites() {
        for (Iterator i = composites.iterator(); i.hasNext();) {
            ((WarningSupport) i.next()).removeChangeListener(changeListener);
        }

        composites.clear();
        fireStateChanged();
    }

    public WarningSupport createComposite() {
        WarningSupport comp = new WarningSupport();

        addComposite(comp);

        return comp;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Builds one event for all listeners. Only ChangeListener entries in the list are notified.
     */
    private void fireStateChanged() {
        EventListener[] ll = listeners.getListenerList();
        ChangeEvent e = new ChangeEvent(this);

        for (int i = 0; i < ll.length; i++) {
            if (ll[i] instanceof ChangeListener) {
                ((ChangeListener) ll[i]).stateChanged(e);
            }
        }
    }

    /**
     * Holds a message text plus an optional factory for a custom display component. The private
     * constructor means only the put methods create instances.
     */
    public static class Message {
        private final String msg;
        private final ComponentFactory factory;

        private Message(String msg, ComponentFactory factory) {
            this.msg = msg;
            this.factory = factory;
        }

        public String getMessage() {
            return msg;
        }

        public String toString() {
            return msg;
        }

        public boolean isComponent() {
            return (factory != null);
        }

        /**
         * Returns null for plain text messages. isComponent tells callers which case applies.
         */
        public Component createComponent() {
            if (factory != null) {
                return factory.createComponent();
            } else {
                return null;
            }
        }
    }

    public interface ComponentFactory {
        public Component createComponent();
    }
}

/*
 * Declares a device driven by a stop flag, state lookups by name and named actions with object
 * arguments. It also reports changes through property change listeners.
 */
package rentarel.ssi.actor.gonio;

import java.beans.PropertyChangeListener;

public interface Gonio {
    static final String DEVICE_NAME = "Gonio";
    
    void setStopped(boolean stop) throws Exception;
    Object getState(String stateName) throws Exception;
    void performAction(String actionName, Object[] args) throws Exception;

    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
}

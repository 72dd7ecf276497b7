/*
 * Adapts an arbitrary object to the Gonio interface by calling its methods reflectively, so the
 * device class does not need to implement Gonio itself. The three Gonio operations are described
 * to the PluginSocket superclass by parallel tables of names, parameter types and return types.
 * Each operation then invokes its entry by index through invokeMethod. Listener support is
 * optional: the add and remove methods are looked up directly on the target's class, and listener
 * calls are skipped when that lookup failed.
 */
package rentarel.ssi.actor.gonio;

import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.plugin.PluginException;
import rentarel.ssi.core.util.plugin.PluginSocket;

public class ReflectionGonio extends PluginSocket implements Gonio {
    /**
     * These are indexes into METHOD_SIGS, PARAM_TYPES and RETURN_TYPES. The three tables must keep
     * the same order, or an index would pair a name with another method's types.
     */
    private static final int SET_STOPPED_METHOD = 0;
    private static final int GET_STATE_METHOD = 1;
    private static final int PERFORM_ACTION_METHOD = 2;
    
    private static final String[] METHOD_SIGS = {
            "setStopped",
            "getState",
            "performAction",
    };
    
    private static final Class[][] PARAM_TYPES = {
            {Boolean.TYPE}, // setStopped
            {String.class}, // getState
            {String.class, Object[].class}, // performAction
    };
    
    private static final Class[] RETURN_TYPES = {
            Void.TYPE,   // setStopped
            Object.class,   // getState
            Void.TYPE,   // performAction
    };
    

    private final Object gonio;
    private final Method addPropertyChangeListenerMethod;
    private final Method removePropertyChangeListenerMethod;
    
    

    
    public ReflectionGonio(Object gonio) throws PluginException {
        super(METHOD_SIGS, PARAM_TYPES, RETURN_TYPES);
        this.gonio = gonio;
        Logger.getLogger(Gonio.class).info("Gonio: Using plugin class " + gonio.getClass());
        
        // Both methods are needed. If add is found but remove is missing, the catch clears both,
        // so listener support is never one-sided.
        Method addListenerMethod = null;
        Method removeListenerMethod = null;
        
        try {

            Class c = gonio.getClass();
            
            // check for property support methods
            addListenerMethod = c.getMethod("addPropertyChangeListener", new Class[] {PropertyChangeListener.class});
            removeListenerMethod = c.getMethod("removePropertyChangeListener", new Class[] {PropertyChangeListener.class});
        
        } catch (NoSuchMethodException e) {
            // no property support
            addListenerMethod = null;
            removeListenerMethod = null;
        }
        
        this.addPropertyChangeListenerMethod = addListenerMethod;
        this.removePropertyChangeListenerMethod = removeListenerMethod;
        
        
        // Runs after every field is assigned, using this class's loader and the target's class
        // name.
        link(getClass().getClassLoader(), gonio.getClass().getName());
    }
    


    public void setStopped(boolean stop) throws Exception {
        try {
            Object[] args = { Boolean.valueOf(stop) };
            // Any failure, including one thrown by the device itself, is wrapped in
            // ReflectionException, unlike in performAction.
            invokeMethod(SET_STOPPED_METHOD, args);
        } catch (Exception e) {
            throw new ReflectionException("setStopped failed", e);
        }
    }



    public Object getState(String stateName) throws Exception {
        try {
            Object[] args = { stateName };
            return invokeMethod(GET_STATE_METHOD, args);
        } catch (Exception e) {
            throw new ReflectionException("getState failed", e);
        }
    }



    public void performAction(String actionName, Object[] args) throws Exception {
        // This unwraps InvocationTargetException so callers see the device's own exception. An
        // Error is rethrown as an Error, and every other exception passes through unchanged.
        Object[] params = { actionName, args };
        try {
            invokeMethod(PERFORM_ACTION_METHOD, params);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Error) {
                throw (Error)t;
            }
            throw (Exception)t; 
        } catch (Exception e) {
            throw e;
        }
        
    }



    public void addPropertyChangeListener(PropertyChangeListener listener) {
         // Does nothing when the target has no listener support. It also drops any exception from
         // the reflective call, so callers cannot tell whether registration happened.
         if (addPropertyChangeListenerMethod != null) {
             try {
             addPropertyChangeListenerMethod.invoke(gonio, new Object[]  {listener});
             } catch (Exception e) {
             }
         }
    }



    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (removePropertyChangeListenerMethod != null) {
            try {
                removePropertyChangeListenerMethod.invoke(gonio, new Object[] {listener});
                } catch (Exception e) {
                }
            }
        
    }

}

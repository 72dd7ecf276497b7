/*
 * Adapts the generic plugin socket to a fixed four-method protocol (getVariable,
 * isOperationSupported, performOperation, abortOperation), each matched by name, parameter types
 * and return type when the superclass links a plugin class. Each public method calls invokeMethod
 * with its index constant. A failure inside the plugin is printed and replaced by a default for
 * the query and abort calls, while performOperation rethrows the plugin's own exception.
 */
package rentarel.ssi.core.util.plugin;

import java.lang.reflect.InvocationTargetException;

/**
 * Provides a plugin socket that can connect to plugins that adhere to an 
 * abstract protocol for accessing variables and performing operations
 * identified by strings.
 */
public class OpPluginSocket extends PluginSocket
{
    //=========================================================================
    // static data
    //=========================================================================
        
    protected static final int GET_VARIABLE = 0;    
    protected static final int IS_OP_SUPPORTED = 1;    
    protected static final int PERFORM_OP = 2;
    protected static final int ABORT_OP = 3;
        
    /**
     * The three tables are parallel, so row i in each describes the method picked by the constant
     * of value i; for example PERFORM_OP = 2 selects performOperation(String, Object[]) returning
     * void.
     */
    private static final String[] METHOD_SIGNATURES = 
		{ "getVariable", "isOperationSupported", "performOperation", 
    		"abortOperation" };
     
    private static final Class[][] METHOD_PARAM_TYPES = 
        { 
        { String.class },
        { String.class },
    	{ String.class, Object[].class},
    	{ String.class }
        };

    /**
     * Link time compares return types with equals, so a plugin whose isOperationSupported returns
     * Boolean rather than boolean fails to link.
     */
    private static final Class[] METHOD_RETURN_TYPES = 
        { 
        Object.class,
        boolean.class,
    	void.class,
    	void.class 
    	};
    
    //=========================================================================
    // constructors
    //=========================================================================
    
    /**
     * Constructs a plug-in portal for attaching plug-in objects in JAR files.
     */
    public OpPluginSocket() 
    { 
        super(METHOD_SIGNATURES, METHOD_PARAM_TYPES, METHOD_RETURN_TYPES);
    }

    //=========================================================================
    // plugin methods and their exception handlers
    //=========================================================================
        
    //-------------------------------------------------------------------------
    // Object getVariable(String);
    //-------------------------------------------------------------------------

    public Object getVariable(String var)
    {
        try { 
            return invokeMethod(GET_VARIABLE, new Object[] { var });
        }
        catch(InvocationTargetException e) {
            reportUnexpectedException(GET_VARIABLE, e); 
            return null;
        }
    }

    
    //-------------------------------------------------------------------------
    // boolean isOperationSupported(String);
    //-------------------------------------------------------------------------

    public boolean isOperationSupported(String op)
    {
        try { 
            // Reflection boxes the primitive result, and the return type was checked at link time,
            // so the cast to Boolean holds.
            Boolean bool = (Boolean)invokeMethod(IS_OP_SUPPORTED, 
                    new Object[] { op });
            return bool.booleanValue();
        }
        catch(InvocationTargetException e) {
            reportUnexpectedException(IS_OP_SUPPORTED, e); 
            return false;
        }
    }

    //-------------------------------------------------------------------------
    // void performOperation(String, Object [])
    //-------------------------------------------------------------------------
    
    public void performOperation(String op, Object [] args) 
        throws Throwable
    {
        try { 
            // The args array is wrapped as one element so reflection passes it as the Object[]
            // parameter instead of spreading it.
            invokeMethod(PERFORM_OP, new Object[] { op, args });
        }
        catch(InvocationTargetException e) { throw e.getCause(); }
    }

    //-------------------------------------------------------------------------
    // void abortOperation(String)
    //-------------------------------------------------------------------------
    
    public void abortOperation(String op)
    {
        try { 
            invokeMethod(ABORT_OP, new Object[] { op });
        }
        catch(InvocationTargetException e) {
            // The failure is printed but not propagated, so the caller cannot tell whether the
            // abort took effect.
            reportUnexpectedException(ABORT_OP, e); 
        }
    }
   
}

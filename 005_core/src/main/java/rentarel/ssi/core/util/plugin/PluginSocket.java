package rentarel.ssi.core.util.plugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Attributes;

import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.util.JarClassLoader;

/**
 * Provides a plugin socket that can connect to any type of 
 * supporting object.
 * 
 */
public class PluginSocket
{   
    //=========================================================================
    // members
    //=========================================================================
    
    private final String[] methodSignatures;
    
    /**
     * Parallel to methodSignatures: entry i holds the parameter types of method i.
     */
    private final Class[][] methodParamTypes;
    
    /**
     * Parallel to methodSignatures: entry i holds the exact required return type of method i.
     */
    private final Class[] methodReturnTypes;
    
    /**
     * Holds the resolved methods, filled by link and cleared by unlink. It is indexed like the
     * tables.
     */
    private final Method[] methodArray;
        
    /**
     * Set only after every method has been resolved and its return type checked.
     */
    private boolean linked = false;
    
    private Object pluginObject = null;

    //=========================================================================
    // constructors
    //=========================================================================
            
    /**
     * Constructs a plug-in portal for attaching plug-in objects in JAR files.
     * Here ordered means that if i != j, then 
     * methodSignatures[i] != methodSignatures[j].
     * 
     * @param methodSignatures In ordered array of method signatures.
     * @param methodParamTypes In order array of parameter types for 
     *     the plugin methods. 
     * @param methodReturnTypes In order array of return value types for
     *     the plugin methods.
     */
    public PluginSocket(String[] methodSignatures,
            Class[][] methodParamTypes, Class[] methodReturnTypes) 
    { 
        // The tables are not copied. Both type tables need at least methodSignatures.length
        // entries.
        methodArray = new Method[methodSignatures.length];
        this.methodSignatures = methodSignatures;
        this.methodParamTypes = methodParamTypes;    
        this.methodReturnTypes = methodReturnTypes;
    }

    //=========================================================================
    // public methods
    //=========================================================================
    
    /**
     * Returns true if a plugin is linked else false.
     * 
     * @return linked flag 
     */
    public boolean isLinked() { return linked; }
    
    //-------------------------------------------------------------------------
    // connect
    //-------------------------------------------------------------------------

    /**
     * Connects to the plugin in the jar file specified by the unqualified
     * jar file name, loaded through the ModuleManager class loader.
     * <p>
     * The plugin must be specified using the attribute name "Plugin-Class"
     * in the jar manifest of the plugin jar file. If the value of this field
     * ends in ".class", we strip this value off. The resulting prefix is the
     * name of the plug-in class and a nullary constructor is assumed.
     *  
     * @param name The name of the JAR file.
     * @param moduleManager loaded JavaModule.
     * 
     * @throws PluginException if unable to connect to plugin
     */
    public void linkToJar(String name, ModuleManager moduleManager) 
        throws PluginException
    { linkToJar(name, "Plugin-Class", moduleManager); }
    
    //-------------------------------------------------------------------------
    // connectToJar 
    //-------------------------------------------------------------------------

    /**
     * Connects to the plugin in the jar file specified by the unqualified
     * jar file name, loaded through the ModuleManager class loader.
     * <p>
     * The plugin class must be specified using the given attribute name
     * in the jar manifest of the plugin jar file. If the value of this field
     * ends in ".class", we strip this value off. The resulting prefix is the
     * name of the plug-in class and a nullary constructor is assumed.
     *  
     * @param name The name of the JAR file.
     * @param fieldName name of field such as Plugin-Class or Type
     * @param moduleManager loaded JavaModule.
     * 
     * @throws PluginException if unable to connect to plugin
     */
    public void linkToJar(String name, String fieldName, ModuleManager 
            moduleManager) throws PluginException
    {
        // The socket is unlinked first, so a failed attempt leaves it unlinked rather than
        // attached to the previous plugin.
        unlink();
        
        try {
            URL url = JarClassLoader.formJarURL(name);
            URLConnection connection = url.openConnection();
            // The connection must be a JarURLConnection, so the URL has to use the jar: scheme.
            // Otherwise this cast throws ClassCastException.
            Attributes attributes = 
                ((JarURLConnection)connection).getMainAttributes();
            String className = attributes.getValue(fieldName);
            
            // A missing attribute is reported as an IOException, which is wrapped as a
            // PluginException below.
            if(className == null) throw new IOException("No " + fieldName 
                    + " attribute in manifest file");
            
            // For example, "pkg.MyPlugin.class" becomes "pkg.MyPlugin".
            if(className.endsWith(".class"))
                className = className.substring(0, 
                		className.length()-".class".length());
            
            // The jar is imported before loading, so the module manager's class loader can find
            // the plugin class.
            moduleManager.importJar(name);
            link(moduleManager.getClassLoader(), className);
        }
        catch(IOException e) { 
            throw new PluginException("unable to access plugin " + name, e); }
    }

    /**
     * Connect the plugin jar specifed by the given path to the plugin
     * socket.  Unlike the other linkToJarXXX methods, this method does 
     * not establish permanent class loader linkage to access an built-in
     * plugin when running locally or a newly loaded plugin when the
     * application is running in hosted mode.
     * 
     * @param path to the plugin jar to open
     * @param className name of the plugin class
     * @throws PluginException if unable to connect to plugin
     */
    public void linkToJarByClassName(String path, String className) 
    	throws PluginException
	{
        unlink();
        // Each call creates a new loader whose parent is this class's loader.
        ClassLoader loader = new JarClassLoader(path, getClass().getClassLoader());
        link(loader, className);
	}
    
    //-------------------------------------------------------------------------
    // connect
    //-------------------------------------------------------------------------

    /**
     * Connects to the plugin class with the given name, loaded through the
     * ModuleManager class loader.
     * 
     * @param className The name of the plugin class.
     * @param moduleManager loaded JavaModule.
     * 
     * @throws PluginException if unable to connect to plugin
     */ 
    public void link(String className,
            ModuleManager moduleManager) throws PluginException
    {
        // link unlinks first, so any previous plugin is released even if this call fails.
        link(moduleManager.getClassLoader(), className);
    }
    
    /**
     * Link to a plugin using the specified class loader.
     *  
     * @param classLoader to use to load the plugin class
     * @param className name of the plugin
     * @throws PluginException if the calss could not be loaded
     * or a paritcular plugin class does not have or does not return the
     * specified method
     */
    public void link(ClassLoader classLoader, String className)
    	throws PluginException
    {
        unlink();
        try {
            Class pluginClass = classLoader.loadClass(className);            
            // This requires an accessible nullary constructor. Failures map to the IllegalAccess
            // and Instantiation handlers below.
            pluginObject = pluginClass.newInstance();
            for (int i = 0; i < methodSignatures.length; i++) {
                // getMethod finds public methods only, including inherited ones. Parameter types
                // must match exactly.
                methodArray[i] = pluginClass.getMethod(
                        methodSignatures[i], methodParamTypes[i]);
                Class type = methodArray[i].getReturnType();
                // Exact equality is required: a subtype is rejected, and a primitive type differs
                // from its wrapper.
                if(!type.equals(methodReturnTypes[i]))
                    throw new PluginException("plugin error: return type for "
                            + "method " + methodArray[i].getName() + " must be "
                            + methodReturnTypes[i]);                    	            
            }
            // This is set last. invokeMethod rejects calls while linked is false, so entries left
            // by a failed link are never invoked.
            linked = true;
        }
        catch(NoClassDefFoundError e) {
            // Raised when a class the plugin depends on cannot be found. It is converted so
            // callers handle only PluginException.
            throw new PluginException("plugin error: class not found: " 
                    + e.getMessage()); 
        }
        catch(ClassNotFoundException e) {
            throw new PluginException("plugin error: class not found: " 
                    + e.getMessage()); 
        }
        catch(IllegalAccessException e) {
            throw new PluginException("plugin error: unable to access nullary " +
                    "constructor: ", e); }
        catch(InstantiationException e) {
            throw new PluginException("plugin error: unable to instantiate plugin " +
                    "using nullary constructor: ", e); }
        catch(NoSuchMethodException e) {
            throw new PluginException("plugin error: no method " + e.getMessage()); }
    }
    
    //-------------------------------------------------------------------------
    // unlink
    //-------------------------------------------------------------------------
        
    protected final void unlink()
    {
        // Does nothing when not linked.
        if(linked) {
            linked = false;
            pluginObject = null;
            for(int i = 0; i < methodArray.length; i++) methodArray[i] = null;
        }
    } 
    
    //-------------------------------------------------------------------------
    // invokeMethod 
    //-------------------------------------------------------------------------

    protected final Object invokeMethod(int index, Object [] args) 
    	throws InvocationTargetException
    {
        // Unchecked, so every plugin call must be preceded by a successful link.
        if(!isLinked()) throw new RuntimeException("plugin not connected");
    
        // index must be within methodArray. Arguments that do not match the parameter types raise
        // IllegalArgumentException, which passes through unchanged.
        try { return methodArray[index].invoke(pluginObject, args); }
        catch(IllegalAccessException e) {
            // Wrapped as unchecked, so callers need not declare it.
            throw new RuntimeException("Preventable exception: ", e); }
        catch(IllegalArgumentException e) { throw e; } // rethrow
        catch(InvocationTargetException e) { throw e; } // rethrow
    }
    
    //-------------------------------------------------------------------------
    // reportUnexpectedException 
    //-------------------------------------------------------------------------

    protected void reportUnexpectedException(int index, 
            InvocationTargetException exception)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Unexpected exception thrown by plugin method ");
        buffer.append(methodArray[index].getName());
        buffer.append(": ");
        // The cause is the exception thrown by the plugin method itself, not the reflective
        // wrapper.
        buffer.append(exception.getCause().toString());
        System.err.println(buffer.toString());
    }   
    
}

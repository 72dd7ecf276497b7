/*
 * Keeps track of the modules loaded into the program and the plugins whose libraries have been
 * added to one shared JarClassLoader. Modules are keyed by class name. loadModule finds a module's
 * plugin through pluginMapOnModule and first loads the modules its manifest depends on. It then
 * adds the plugin and its plugin dependencies to the class loader, creates the module by
 * reflection and passes it to load. load builds a DefaultModuleContext, calls module.load, records
 * the module and notifies listeners, and unload undoes these steps. Each context stores the
 * command line array and the application name and version as they are when it is built, so
 * setCommandLine and setApplication only affect modules loaded afterwards.
 */
package rentarel.ssi.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import rentarel.ssi.core.event.ModuleManagerEvent;
import rentarel.ssi.core.event.ModuleManagerListener;
import rentarel.ssi.core.util.JarClassLoader;
import rentarel.ssi.core.util.ListenerList;

public class ModuleManager {
	private static final Logger LOGGER = Logger.getLogger(ModuleManager.class);

	private final JarClassLoader classLoader;

	/**
	 * Loaded modules keyed by class name, in load order, which iterator and moduleNameSet also
	 * follow.
	 */
	protected final LinkedHashMap modules = new LinkedHashMap();

	/**
	 * The context each loaded module received, keyed by the module instance, so unload can hand
	 * the same context back.
	 */
	private final HashMap contexts = new HashMap();

	/**
	 * Plugins whose classpath has been added to classLoader, keyed by plugin name; loadPlugin uses
	 * it to add each plugin at most once.
	 */
	private final LinkedHashMap loadedPlugins = new LinkedHashMap();

	/**
	 * Module class name to the plugin that declares it; only read here.
	 */
	private final Map/*<String, Plugin>*/ pluginMapOnModule;

	/**
	 * Plugin name to plugin; used to resolve plugin dependencies by name and searched for a
	 * profile in setApplication.
	 */
	private final Map/*<String, Plugin>*/ pluginMap;

	private Application application = null;

	protected final ListenerList listeners = new ListenerList();
	/**
	 * Starts as an empty array so contexts never receive null; setCommandLine rejects null.
	 */
	protected String[] commandLineArgs = new String[0];


	public ModuleManager() {
		// With this constructor both plugin maps are empty, so loadModule finds no plugin and can
		// only load classes the class loader reaches already.
		this(new JarClassLoader("",ClassLoader.getSystemClassLoader()));
	}
	public ModuleManager(final JarClassLoader classLoader) {
		this(new HashMap(),new HashMap(), classLoader);
	}
	/**
	 * The maps are stored as given, not copied, so later changes by the caller are seen here.
	 */
	public ModuleManager(final Map/*<String, Plugin>*/ pluginMap, 
			final Map/*<String, Plugin>*/ pluginMapOnModule, final JarClassLoader classLoader) {
		this.classLoader = classLoader;
		this.application = null;
		this.pluginMap = pluginMap;
		this.pluginMapOnModule = pluginMapOnModule;
	}

	// *************** Application **************************************************************

	public String getApplicationName() {
		return (this.application == null ? null : this.application.getName());
	}
	public String getApplicationVersion() {
		return (this.application == null ? null : this.application.getVersion());

	}

	/**
	 * Searches pluginMap's values in iteration order and stops at the first plugin whose
	 * getProfileResource returns a stream for the application's name. An IOException from one
	 * plugin is ignored and the search goes on. PrefProfile then receives that stream, or null if
	 * no plugin has the profile. application must not be null, because its name is read
	 * unconditionally.
	 */
	public void setApplication(Application application) {
		this.application = application;
		Collection plugins = this.pluginMap.values();
		Iterator i = plugins.iterator();
		InputStream inputStream = null;
		while(inputStream == null && i.hasNext()) {
			Plugin plugin= (Plugin)i.next();
			try {
				inputStream = plugin.getProfileResource(application.getName());
			} catch (IOException e) {
			}
		}
		PrefProfile.setDefaultProfileLoader(this.classLoader);
		PrefProfile.setApplicationName(application.getName(),inputStream);
	}

	/**
	 * This is the general purpose application the user is 
	 * running.
	 */
	public Application getApplication() {
		return this.application;
	}

	// *************** Module Management *********************************************************

	public Module getModule(final String moduleName) {
		return (Module) this.modules.get(moduleName);
	}

	public int getModuleCount() {
		return this.modules.size();
	}

	public Iterator iterator() {
		return this.modules.values().iterator();
	}

	public boolean isModuleLoaded(final String moduleName) {
		return this.modules.containsKey(moduleName);
	}

	public Set moduleNameSet() {
		return this.modules.keySet();
	}
	public Set availableModuleNameSet() {
		return this.pluginMapOnModule.keySet();
	}
	public Plugin getPluginForModule(final String moduleName) {
		return (Plugin) this.pluginMapOnModule.get(moduleName);
	}

	/**
	 * 
	 * @param moduleName
	 * @return ModuleManifest for the module named by moduleName
	 * or null if no module manifest is found with moduleName.
	 */
	public ModuleManifest getModuleManifest(String moduleName) {
		final Plugin plugin = (Plugin) this.pluginMapOnModule.get(moduleName);
		if(plugin == null) {return null;}
		return plugin.getModuleManifest(moduleName);
	}

	public Module load(final Module module) throws ModuleLoadException {
		// Looks the plugin up by the module's class name; if there is none, the context gets a
		// null plugin and reports a null plugin directory.
		return this.load(module,(Plugin)this.pluginMapOnModule.get(module.getClass().getName()));
	}

	public Module load(final Module module, final Plugin plugin) throws ModuleLoadException {

		// If a module with the same class name is already loaded, the same instance is returned
		// unchanged and a different instance is rejected.
		Module m = this.getModule(module.getClass().getName());
		if(m != null) {
			if(m != module) {
				throw new ModuleLoadException("Another instance of a module named " + 
						module.getClass().getName() + " is already loaded");
			} 
			/*
			 * DO NOTHING.  The same object is already loaded, no reason to attempt to load again.
			 */
		} else {
			final ModuleContext context = new DefaultModuleContext(this.commandLineArgs,plugin, 
					ModuleManager.this,
					this.getApplicationName(),
					this.getApplicationVersion());
			// The context is registered before module.load runs and removed if load throws. A
			// failed load therefore leaves no context, the exception propagates, and the module is
			// neither recorded nor announced.
			this.contexts.put(module,context);
			boolean loaded = false;
			try {
				module.load(context);
				loaded = true;
			} finally {
				if(!loaded) {
					this.contexts.remove(module);
				}
			}
			// The module is recorded and listeners are notified only after its load succeeded; an
			// exception from a listener propagates out of this method with the module already
			// recorded.
			this.modules.put(module.getClass().getName(),module);
			this.fireModuleLoaded(module);
			m = module;
		}
		return m;
	}

	/**
	 * Returns null and does nothing when moduleName is not loaded. Because keys are class names,
	 * removing by the instance's class name removes the same entry that was found.
	 */
	public Module unload(final String moduleName) {
		final Module module = this.getModule(moduleName);
		if(module != null) {
			this.modules.remove(module.getClass().getName());
			module.unload((ModuleContext)this.contexts.remove(module));
			this.fireModuleUnloaded(module);
		} 
		return module;
	}

	public Module loadModule(final String moduleName) throws ModuleLoadException {
		return this.loadModule(moduleName,(Plugin)this.pluginMapOnModule.get(moduleName));
	}

	public Module loadModule(final String moduleName, final Plugin plugin) throws ModuleLoadException {
		// An already loaded module is returned without checking its dependencies or plugin again.
		Module module = getModule(moduleName);
		if(module != null) {
			return module;
		} else {
			if(plugin !=  null) {
				final ModuleManifest moduleManifest = plugin.getModuleManifest(moduleName);
				if(moduleManifest != null) {
					final Dependency[] dependencies = moduleManifest.getDependencies();
					// Module dependencies load first, each through the one-argument loadModule so
					// it uses its own plugin. For example, if A depends on B and B depends on C,
					// the order is C, B, A. A ModuleLoadException from a dependency is not caught
					// and stops loading this module.
					for(int i = 0 ; i < dependencies.length ; ++i) {
						if(dependencies[i].isModuleDependency()) {
							loadModule(dependencies[i].getModuleClassname());
						}
					}
				} 
				// A failure to add the plugin's libraries is only logged, because the class may
				// still be reachable through the loader.
				try {
					this.loadPlugin(plugin);
				} catch (final Exception e) {
					LOGGER.warn("Unable to load plugin " + plugin + ": " + e.getMessage() + ".  " +
							"Will still attempt to load " +
							"module in hopes that it is already in the classpath.");
					LOGGER.warn("Unable to load plugin",e);
				}
			} else {
				LOGGER.warn("No plugin.xml file was found that defines module " + moduleName +
						".  Is an appropriate <module> tag given?  " +
						"Is the working directory set correctly with the correct " +
				"plugins subdirectories?");
			}
			try {
				// Loads the class through the shared loader, which now includes the plugin's
				// libraries, and checks that it implements Module before calling its no-argument
				// constructor.
				final Class moduleClass = this.classLoader.loadClass(moduleName);
				if (!Module.class.isAssignableFrom(moduleClass))
					throw new InstantiationException(moduleName + " is not of type rentarel.ssi.core.Module");
				module = this.load((Module)moduleClass.newInstance(),plugin);
				return module;
			} catch (final Exception e) {
				// A ModuleLoadException from load, such as the duplicate-instance case, passes
				// through unchanged; every other exception is wrapped with the module name.
				if(e instanceof ModuleLoadException) {
					throw (ModuleLoadException)e;
				} else {
					throw new ModuleLoadException("Unable to load module " + moduleName,e);
				}
			} 
		}
	}



	// *************** Plugin Management *********************************************************

	public Set pluginNameSet() {
		return this.loadedPlugins.keySet();
	}
	public Set availablePluginNameSet() {
		return pluginMap.keySet();
	}
	public Plugin getPlugin(String pluginName) {
		return (Plugin) this.pluginMap.get(pluginName);

	}
	public void loadPlugin(final Plugin plugin) throws IOException {
		// A null plugin throws IllegalArgumentException, including when a plugin dependency names
		// a plugin that is missing from pluginMap.
		if(plugin == null) {throw new IllegalArgumentException();}
		if(!this.loadedPlugins.containsKey(plugin.getName())) {
			final Dependency[] dependencies = plugin.getDependencies();
			// Plugin dependencies are added to the class loader before this plugin's own
			// libraries.
			for(int i = 0 ; i < dependencies.length ; ++i) {
				if(dependencies[i].isPluginDependency()) {
					loadPlugin((Plugin)pluginMap.get(dependencies[i].getPluginName()));
				}
			}
			plugin.loadClasspath(this.classLoader);
			// The plugin is recorded only after its classpath loaded, so an IOException leaves it
			// unrecorded and a later call tries again.
			this.loadedPlugins.put(plugin.getName(),plugin);
		}
	}

	// ********************* JarClassLoader Management *************************************

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}
	public void importJar(final String jarFilePath) throws IOException {
		this.classLoader.importJar(jarFilePath);
	}
	public void importJar(final URL url) throws IOException {
		this.classLoader.importJar(url);
	}

	// ********************* Command Line Management *************************************

	public String[] getCommandLine() {
		return this.commandLineArgs;
	}
	public void setCommandLine(final String[] commandLineArgs) {
		if(commandLineArgs == null) {
			throw new IllegalArgumentException("cmdLine cannot be null");
		}
		// Contexts of modules already loaded keep the array they were given.
		this.commandLineArgs = commandLineArgs;
	}



	// ********************* Listener Management *************************************
	// ********************* ModuleListener Management *******************************
	public void addModuleListener(final ModuleManagerListener listener) {
		this.listeners.add(listener);
	}
	public void removeModuleListener(final ModuleManagerListener listener) {
		this.listeners.remove(listener);
	}
	protected void fireModuleLoaded(final Module module) {
		// One event object is shared by every listener, called in the order of the array from
		// getListenerList.
		final EventListener[] list = listeners.getListenerList();
		final ModuleManagerEvent e = new ModuleManagerEvent(this,module);
		for(int i = 0 ; i < list.length ; ++i) {
			((ModuleManagerListener)list[i]).moduleLoaded(e);
		}
	}
	protected void fireModuleUnloaded(final Module module) {
		final EventListener[] list = listeners.getListenerList();
		final ModuleManagerEvent e = new ModuleManagerEvent(this,module);
		for(int i = 0 ; i < list.length ; ++i) {
			((ModuleManagerListener)list[i]).moduleUnloaded(e);
		}
	}

	// ********************* Inner Classes *************************************************

	private static class DefaultModuleContext implements ModuleContext {
		private final String[] args;
		private final Plugin plugin;
		private final ModuleManager mm;
		private final String applicationName;
		private final String version;
		public DefaultModuleContext(final String[] args, final Plugin plugin, 
				final ModuleManager mm, final String applicationName, final String version) {
			this.args = args;
			this.plugin = plugin;
			this.mm = mm;
			this.applicationName = applicationName;
			this.version = version;
		}
		public String[] getCommandLine() {return this.args;}
		public ModuleManager getModuleManager() {return this.mm;}
		public Plugin getPlugin() {return this.plugin;}
		public File getPluginDirectory() {return (this.plugin == null ? null : this.plugin.getDirectory());}
		public String getApplicationName() {return this.applicationName;}
		public String getApplicationVersion() {return this.version;}
	}

}

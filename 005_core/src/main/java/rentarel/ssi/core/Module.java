package rentarel.ssi.core;

import org.apache.log4j.Logger;

/**
 * Base class for the modules of a plugin. Implementations of this class will have the {@link #load(ModuleContext)}
 * and {@link #unload(ModuleContext)} methods called by the module manager.
 * 
 * @see ModuleManifest
 */
public abstract class Module {

	/**
	 * The name of the module. Should be treated as the unique identifier.
	 */
	private final String name;

	/**
	 * getClass() is the runtime class, so subclasses log under their own class name.
	 */
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * The default name is the fully qualified runtime class name.
	 */
	public Module() {
		name = getClass().getName();
	}

	/**
	 * The name is taken as given; neither null nor uniqueness is checked here.
	 */
	public Module(String name) {
		this.name = name;
	}

	/**
	 * Gets the name of the module. The name uniquely identifies the module within the application.
	 * 
	 * @return The name of the module.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the logger of this module, named after its class.
	 * 
	 * @return The logger.
	 */
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Load this module. By default only logs the loading.
	 * 
	 * @param moduleContext
	 *            The context of the module.
	 * @see #unload
	 */
	public void load(ModuleContext moduleContext) {
		logger.info("Loading " + this);
	}

	/**
	 * Unload this module. By default only logs the unloading.
	 * 
	 * @param moduleContext
	 *            The context of the module.
	 */
	public void unload(ModuleContext moduleContext) {
		logger.info("Unloading " + this);
	}

	/**
	 * Releases the resources of the module.
	 */
	public void dispose() {
		// by default do nothing
	}

	/**
	 * Returns "module " followed by the name of the class.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Uses the class name rather than getName(), so a module given an explicit name still
		// prints its class.
		return "module " + getClass().getName();
	}

}

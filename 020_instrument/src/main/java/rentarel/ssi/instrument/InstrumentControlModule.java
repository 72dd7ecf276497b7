/*
 * Reads the InstrumentModule.configuration file for an instrument class name and a plugin name,
 * then asks the module manager to load that class from that plugin. super.load runs first so the
 * context is registered before the nested load. A missing or empty entry, or a loaded class that
 * is not an InstrumentModule, ends in a ModuleLoadException. The offline configuration file name
 * is defined here for InstrumentModule to use.
 */
package rentarel.ssi.instrument;

import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.util.Configuration;

/**
 * This module loads the InstrumentModule named in the instrument module
 * configuration file from its plugin.
 */

public class InstrumentControlModule extends Module implements Visual {

	public static final String CLASS_KEY = "InstrumentClass";

	public static final String PLUGIN_KEY = "Plugin";

	public static final String OFFLINE_CONFIG_NAME = "offline.configuration";

	private InstrumentModule module;

	public InstrumentControlModule() {
	}


	public void load(ModuleContext context) {
		super.load(context);
		Configuration configuration = Configuration.fromFile("InstrumentModule.configuration");
		String instrumentClass = configuration.get(CLASS_KEY,"");
		String jar = configuration.get(PLUGIN_KEY,"");
		// Both entries are required; with an empty default, an absent key fails here.
		if(instrumentClass.length() == 0 || jar.length() == 0) {
			throw new ModuleLoadException(
					"No " + CLASS_KEY + " or PluginName entry in the configuration file");
		} else {
			try {
				ModuleManager moduleManager = context.getModuleManager();
				module = (InstrumentModule)moduleManager.loadModule(
						instrumentClass,moduleManager.getPlugin(jar));
			} catch(ClassCastException e) {
				// The cast fails when the configured class loads but does not extend
				// InstrumentModule.
				throw new ModuleLoadException(CLASS_KEY + " " + instrumentClass + " is not of type InstrumentModule", e);
			}
		}
	}



	public void visualize(Visualization vis) {
	}

}

/*
 * Builds a Gonio: a SimulatedGripGonio when simulated, otherwise an instance of a configured
 * class, loaded through the module manager's class loader and wrapped in a ReflectionGonio.
 */
package rentarel.ssi.hardware;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.gonio.Gonio;
import rentarel.ssi.actor.gonio.GonioFactory;
import rentarel.ssi.actor.gonio.ReflectionGonio;
import rentarel.ssi.core.ModuleManager;

//////////
/**
 * Factory for Gonio.
 */
public class DefaultGonioFactory implements GonioFactory
{
	/**
	 * Configuration key for the plugin class; when it is absent, the simulated gonio's class name
	 * is used, so a non-simulated run gets SimulatedGripGonio behind ReflectionGonio.
	 */
	private static final String GONIO_PLUGIN_CLASS = "gonioPluginClass";
	private static final String DEFAULT_GONIO_PLUGIN =
		SimulatedGripGonio.class.getName();

	
	public Gonio createGonio(ModuleManager mgr, boolean simulated)
		throws Exception
	{
		if (simulated) {
			// Simulated gonio.
			return new SimulatedGripGonio();
		}
		else {
			// Gonio plugin.
			String gonioPlugin = ActorUtils.getConfiguration().get(GONIO_PLUGIN_CLASS,
					DEFAULT_GONIO_PLUGIN);
			ClassLoader loader = mgr.getClassLoader();
			// newInstance needs an accessible no-argument constructor; loading or construction
			// failures propagate as the declared Exception.
			Object plugin = loader.loadClass(gonioPlugin).newInstance();
			return new ReflectionGonio(plugin);
		}
	}
}

/*
 * Plugin context that also gives a module its manager and owning plugin.
 */
package rentarel.ssi.core;

public interface ModuleContext extends PluginContext {

	ModuleManager getModuleManager();

	Plugin getPlugin();

}

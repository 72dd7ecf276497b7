package rentarel.ssi.core;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * The context handed to the configure screens and wizard models of a plugin: the plugins that can
 * be configured, and the plugin being configured.
 */
public class ConfigurationContext {
	private final ModuleManager moduleManager;
	private final Plugin plugin;

	/**
	 * The root context of the configuration wizard.
	 */
	public ConfigurationContext(ModuleManager moduleManager) {
		this.moduleManager = moduleManager;
		this.plugin = null;
	}

	public ConfigurationContext(ConfigurationContext parent, Plugin plugin) {
		this.moduleManager = parent.moduleManager;
		this.plugin = plugin;
	}

	public Set availablePluginNameSet() {
		return moduleManager.availablePluginNameSet();
	}

	public Plugin getPlugin(String pluginName) {
		return moduleManager.getPlugin(pluginName);
	}

	public void loadPlugin(Plugin plugin) throws IOException {
		moduleManager.loadPlugin(plugin);
	}

	public ClassLoader getClassLoader() {
		return moduleManager.getClassLoader();
	}

	/**
	 * @return the directory of the plugin being configured, or null for the root context
	 */
	public File getPluginDirectory() {
		return (plugin == null ? null : plugin.getDirectory());
	}
}

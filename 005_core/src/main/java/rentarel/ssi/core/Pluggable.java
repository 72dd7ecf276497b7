/*
 * Declares a single callback, loadPlugin, which receives a PluginContext.
 */
package rentarel.ssi.core;

public interface Pluggable {
	public void loadPlugin(PluginContext settings);
}

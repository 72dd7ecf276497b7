/*
 * Checked exception whose message names a plugin and the dependency module it lacks.
 */
package rentarel.ssi.core;

class MissingDependencyException extends Exception {
	public MissingDependencyException(Plugin plugin, String module) {
		super("The plugin " + plugin.getName() + " is missing a dependency: " + module);
	}
}

/*
 * Describes one module declared by a plugin: its class name, an optional description and its
 * dependencies, which ModuleManager loads before the module itself.
 */
package rentarel.ssi.core;

public class ModuleManifest {

	private final String classname;
	private final String description;
	private final Dependency[] dependencies;

	ModuleManifest(final String classname, final String description, final Dependency[] dependencies) {
		this.classname = classname;
		this.description = description;
		this.dependencies = dependencies;
	}
	/**
	 * @return Returns the classname.
	 */
	public String getClassname() {
		return classname;
	}
	/**
	 * @return Returns the description, possibly null.
	 */
	public String getDescription() {
		return description;
	}
	public Dependency[] getDependencies() {
		// A shallow copy, so callers cannot replace entries of the manifest's array.
		return this.dependencies.clone();
	}
	public String toString() {
		// A non-empty description wins; otherwise the class name is shown.
		if(this.description != null && this.description.length() > 0) {
			return description;
		}
		return this.classname;
	}
}

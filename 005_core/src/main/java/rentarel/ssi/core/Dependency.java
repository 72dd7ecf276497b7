/*
 * Describes a dependency on exactly one target, either a plugin named by pluginName or a module
 * named by moduleClassname. Instances come only from the two package-private factories. Each
 * factory rejects a null or empty name and sets just one of the two fields. As a result exactly
 * one field is non-null, exactly one of isPluginDependency and isModuleDependency returns true,
 * and toString prints whichever one is set.
 */
package rentarel.ssi.core;

/**
 * A dependency on either a plugin or a module.
 */
public class Dependency {

    private final String pluginName;

    private final String moduleClassname;

    /**
     * An empty name such as "" is rejected here, the same as null.
     */
    static Dependency createPluginDependency(String pluginName) {
        if (pluginName == null || pluginName.length() == 0) {
            throw new IllegalArgumentException();
        }
        return new Dependency(pluginName, null);

    }

    static Dependency createModuleDependency(String moduleClassname) {
        if (moduleClassname == null || moduleClassname.length() == 0) {
            throw new IllegalArgumentException();
        }
        return new Dependency(null, moduleClassname);
    }

    private Dependency(String pluginName, String moduleClassname) {
        this.pluginName = pluginName;
        this.moduleClassname = moduleClassname;
    }

    public String getModuleClassname() {
        return moduleClassname;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String toString() {
        if (pluginName != null) {
            return "[Dependency plugin=" + pluginName + "]";
        } else {
            return "[Dependency module=" + moduleClassname + "]";
        }
    }

    public boolean isPluginDependency() {
        return (pluginName != null);
    }

    public boolean isModuleDependency() {
        return (moduleClassname != null);
    }

}

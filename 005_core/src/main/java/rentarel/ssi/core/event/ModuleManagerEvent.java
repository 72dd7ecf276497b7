/*
 * Carries the module a ModuleManager loaded or unloaded, with the event source, to
 * ModuleManagerListener callbacks.
 */
package rentarel.ssi.core.event;

import java.util.EventObject;

import rentarel.ssi.core.Module;

/**
 * An event fired by a {@code ModuleManager}.
 *
 */
public class ModuleManagerEvent extends EventObject {
    private final Module module;
    public ModuleManagerEvent(Object source, Module m) {
        super(source);
        module=m;
    }
    
    public Module getModule() {
        return module;
    }
}

package rentarel.ssi.core.event;

import java.util.EventListener;

/**
 * An object that is interested in the loading and unloading of additional
 * modules for the underlying {@code ModuleManager}.
 *
 */
public interface ModuleManagerListener extends EventListener {
    /**
     * Sent when a new module has been loaded.
     *
     */
    public void moduleLoaded(ModuleManagerEvent e);
    
    /**
     * Sent when a module has been unloaded.
     *
     */
    public void moduleUnloaded(ModuleManagerEvent e);
}

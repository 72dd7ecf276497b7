/*
 * Creates a Gonio for a module manager, given an enabled flag.
 */
package rentarel.ssi.actor.gonio;

import rentarel.ssi.core.ModuleManager;

public interface GonioFactory {
    Gonio createGonio(ModuleManager mm, boolean enabled) throws Exception;
}

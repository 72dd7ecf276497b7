/*
 * Builds a CameraMan for a module manager, given a simulated flag.
 */
package rentarel.ssi.actor.camera;

import rentarel.ssi.core.ModuleManager;

public interface CameraManFactory {
    CameraMan createCameraMan(ModuleManager mm, boolean simulated) throws Exception;
}

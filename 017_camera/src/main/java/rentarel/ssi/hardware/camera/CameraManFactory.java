/*
 * Supplies the camera actor's CameraMan by fetching the CameraManClientModule registered under its
 * class name and returning that module's instance, without reading the simulated flag.
 */
package rentarel.ssi.hardware.camera;

import rentarel.ssi.actor.camera.CameraMan;
import rentarel.ssi.core.ModuleManager;

public class CameraManFactory implements rentarel.ssi.actor.camera.CameraManFactory {


	public CameraMan createCameraMan(final ModuleManager moduleManager, final boolean simulated) throws Exception {
		CameraManClientModule module = (CameraManClientModule)moduleManager.getModule(
				CameraManClientModule.class.getName());
		return module.getCameraManInstance();
	}

}

/*
 * Returns the CameraMan of the CameraManClientModule that the module manager holds under that
 * class's name; the simulated flag is not consulted.
 */
package rentarel.ssi.hardware;

import rentarel.ssi.actor.camera.CameraMan;
import rentarel.ssi.actor.camera.CameraManFactory;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.hardware.camera.CameraManClientModule;

//////////
/**
 * Factory for CameraMan.
 */
public class DefaultCameraManFactory implements CameraManFactory
{
	public CameraMan createCameraMan(ModuleManager mgr, boolean simulated)
		throws Exception
	{
		return ((CameraManClientModule)mgr.getModule(
				CameraManClientModule.class.getName()))
				.getCameraManInstance();
	}
}

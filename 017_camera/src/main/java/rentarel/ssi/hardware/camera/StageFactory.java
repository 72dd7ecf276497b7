/*
 * Returns the stage held by the CameraMan client module, or null in dummy mode; it throws when
 * that module has no stage instance.
 */
package rentarel.ssi.hardware.camera;

import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.core.ModuleManager;

public class StageFactory implements rentarel.ssi.actor.stage.StageFactory {
	public Stage createStage(ModuleManager moduleManager, boolean dummy) throws Exception {
		if (dummy) {
			return null;
		}

		// The module must be registered under CameraManClientModule's class name.
		CameraManClientModule module = (CameraManClientModule) moduleManager.getModule(CameraManClientModule.class
				.getName());
		Stage stage = module.getStageInstance();
		if (stage == null) {
			throw new Exception("CameraMan 2 or greater must be used to control a stage. Check robot.configuration.");
		}

		return stage;
	}
}

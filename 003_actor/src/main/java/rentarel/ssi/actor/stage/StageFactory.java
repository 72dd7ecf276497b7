/*
 * Creates a Stage from a ModuleManager and a simulate flag; any failure surfaces as a checked
 * Exception.
 */
package rentarel.ssi.actor.stage;

import rentarel.ssi.core.ModuleManager;

public interface StageFactory {
	public Stage createStage(ModuleManager moduleManager, boolean simulate) throws Exception;
}

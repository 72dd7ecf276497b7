/*
 * Creates a new MicroGlide stage on each call, passing the simulated flag; the module manager goes
 * unused.
 */
package rentarel.ssi.hardware;

import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.actor.stage.StageFactory;
import rentarel.ssi.core.ModuleManager;

//////////
/**
 * Factory for Stage.
 */
public class DefaultStageFactory implements StageFactory
{
	public Stage createStage(ModuleManager mgr, boolean simulated)
		throws Exception
	{
		return new MicroGlide(simulated);
	}
}

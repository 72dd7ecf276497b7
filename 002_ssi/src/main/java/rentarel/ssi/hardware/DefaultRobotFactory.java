/*
 * Creates a new robot Actor on each call, passing the simulated flag through; the module manager
 * is not used.
 */
package rentarel.ssi.hardware;

import rentarel.ssi.actor.robot.Robot;
import rentarel.ssi.actor.robot.RobotFactory;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.robot.Actor;

//////////
/**
 * Factory for Robot.
 */
public class DefaultRobotFactory implements RobotFactory
{
	public Robot createRobot(ModuleManager mgr, boolean simulated)
		throws Exception
	{
		return new Actor(simulated);
	}
}

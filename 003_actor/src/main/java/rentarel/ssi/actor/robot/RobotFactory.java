/*
 * Creates a Robot for a module manager, given a dry-run flag.
 */
package rentarel.ssi.actor.robot;

import rentarel.ssi.core.ModuleManager;

public interface RobotFactory {
    Robot createRobot(ModuleManager mm, boolean dryRun) throws Exception;
}

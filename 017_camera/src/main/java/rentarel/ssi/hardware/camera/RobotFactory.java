/*
 * Supplies the robot to the actor layer. Simulation yields null; otherwise the robot comes from
 * the registered CameraManClientModule.
 */
package rentarel.ssi.hardware.camera;

import rentarel.ssi.actor.robot.Robot;
import rentarel.ssi.core.ModuleManager;

/**
 * Factory for creating the robot, if available. Only CameraMan 2 or greater
 * provides a robot instance.
 */
public class RobotFactory implements rentarel.ssi.actor.robot.RobotFactory {

    public Robot createRobot(ModuleManager moduleMgr, boolean simulate) throws Exception {
        if (simulate) {
            return null;
        }
        
        CameraManClientModule module = (CameraManClientModule)
            (moduleMgr.getModule(CameraManClientModule.class.getName()));            
        RobotImpl robot = module.getRobotInstance();

        // A null instance means the module offers no robot, which is reported as a configuration
        // error.
        if (robot == null) {
            throw new Exception("CameraMan 2 or greater must be used to control a robot. Check robot.configuration.");
        }
        
        return robot;
    }
}

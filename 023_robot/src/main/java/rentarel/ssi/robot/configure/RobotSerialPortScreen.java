/*
 * Reuses the generic serial-port setup screen for the robot, pre-filling it from the
 * "robotSerialPort" configuration value (Actor.DEFAULT_SERIAL_PORT when unset) and storing the
 * chosen port back under that same key when the screen commits.
 */
package rentarel.ssi.robot.configure;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.corex.serialio.configure.SerialPortScreen;
import rentarel.ssi.robot.Actor;

public class RobotSerialPortScreen extends SerialPortScreen {

	private static Configuration config = ActorUtils.getConfiguration();

	public RobotSerialPortScreen() {
		super("ACTOR Robot", 
				config.get("robotSerialPort", Actor.DEFAULT_SERIAL_PORT),
				"Ignore this screen if you are using CameraMan version 2."
				);
	}

	protected void commitSerialPort(String serialPort) {
		config.set("robotSerialPort", serialPort);
	}
	
}

/*
 * Provides a serial port screen for the stage. It starts with the port stored under
 * "stageSerialPort", or MicroGlide's default when none is stored, and saves the chosen port back
 * to that key on commit.
 */
package rentarel.ssi.grip.configure;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.corex.serialio.configure.SerialPortScreen;
import rentarel.ssi.hardware.MicroGlide;

/**
 * Serial port configuration screen for the specimen stage.
 *
 * @see SerialPortScreen
 */
public class StageSerialPortScreen extends SerialPortScreen {
	
	/**
	 * The configuration is fetched once when the class loads, and all instances share it.
	 */
	private static Configuration config = ActorUtils.getConfiguration();
	
	public StageSerialPortScreen() {
		super( "MicroGlide", config.get( "stageSerialPort", MicroGlide.DEFAULT_SERIAL_PORT ),
				"Ignore this screen if you are using CameraMan version 2." );
	}

	protected void commitSerialPort( String portName ) {
		config.set( "stageSerialPort", portName );
	}
}

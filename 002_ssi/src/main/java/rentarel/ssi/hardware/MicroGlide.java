/*
 * Drives a three-axis stage through a line protocol, either on a serial port or on an in-process
 * SimulatedMicroGlide that answers over the same streams. Each command is written as space
 * padding, text and CR, and each reply is read from a # up to CR. Home and move commands expect
 * three replies in turn: a start marker, a stop marker, then an X/Y/Z position line. Parsing that
 * line updates the cached x, y and z and fires property changes. The constructor issues one
 * position query to fill that cache. Setup failures are recorded through error() and leave the
 * streams null, so later commands throw HardwareException carrying the last error.
 */
package rentarel.ssi.hardware;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.SimulatedDelimitedDevice;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.Hardware;
import rentarel.ssi.core.util.HardwareException;

//////////
/**
 * Controls the MicroGlide stage over a serial port.  It supports
 * the commands to move the stage and query its position.
 */
public final class MicroGlide extends Hardware implements Stage
{
	/**
	 * An os.name containing "Win" selects COM2, anything else /dev/ttyS1; the stageSerialPort
	 * configuration value overrides either.
	 */
	public static String DEFAULT_SERIAL_PORT =
		System.getProperty("os.name").indexOf("Win") != -1 ?
				"COM2" :
				"/dev/ttyS1";
	public static final String SERIAL_PORT = "stageSerialPort";
	/**
	 * Configuration keys for the mount coordinates; each defaults to 0 and is read once, in the
	 * constructor.
	 */
	private static final String MOUNT_X = "stageMountX";
	private static final String MOUNT_Y = "stageMountY";
	private static final String MOUNT_Z = "stageMountZ";

	/**
	 * Receive timeout in milliseconds set on the serial port; read() treats -1 from the stream as
	 * that timeout having elapsed.
	 */
	protected static final int DEFAULT_READ_TIMEOUT = 20000;
	/**
	 * Milliseconds open() may wait for the port to become available.
	 */
	protected static final int COMM_PORT_TIMEOUT = 2000;

	// Padding written before each command
	private static final byte[] PADDING = new byte[] {
		' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',
		' ',' ',' ',' ',' ',' ',' ',' ',' '};
	// Messages from the controller begin with # (0x23) and end with CR (0x0D);
	// commands to the controller end with CR.
	private static final byte EOL = 0x0D;
	private static final byte BOL = 0x23;

	// Robot Motions
	private static final String MOVE_X = "X";
	private static final String MOVE_Y = "Y";
	private static final String MOVE_Z = "Z";
	/**
	 * Single-letter home commands per axis. Move commands are instead the axis letter followed by
	 * a decimal position.
	 */
	private static final String HOME_X = "i";
	private static final String HOME_Y = "j";
	private static final String HOME_Z = "k";
	private static final String QUERY_POSITION = "q";

	/**
	 * Expected first character of the first and second replies to a motion command; the simulator
	 * sends them framed by BOL and EOL.
	 */
	private static final byte MOTION_START = 0x73;
	private static final byte MOTION_STOP = 0x65;

	private boolean simulated = true;
	private String serialPortName = DEFAULT_SERIAL_PORT;
	private SerialPort serialPort = null;
	private final SimulatedMicroGlide simDevice;
	private OutputStream out;
	private InputStream in;
	private final int mountX, mountY, mountZ;
	/**
	 * Integer.MAX_VALUE marks a coordinate no reply has filled yet; it stays so if the initial
	 * query fails.
	 */
	private int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, z = Integer.MAX_VALUE;
	/**
	 * Becomes true only in homeAll, after all three axes homed without an exception.
	 */
	private boolean initialized = false;

	//{{{ constructor

	/**
	 * Opens the connection to the stage via the serial channel.
	 */
	public MicroGlide(boolean simulated)
	{
		this.simulated = simulated;

		Configuration config = ActorUtils.getConfiguration();
		// A null port name ends construction with an error recorded and no streams, so every
		// command then fails.
		serialPortName = config.get(SERIAL_PORT, serialPortName);
		mountX = config.getInt(MOUNT_X, 0);
		mountY = config.getInt(MOUNT_Y, 0);
		mountZ = config.getInt(MOUNT_Z, 0);

		if (simulated) {
			// Simulated stage.
			simDevice = new SimulatedMicroGlide();
			// The simulator is started before its streams are taken, so the constructor's later
			// use of in and out has a running peer.
			simDevice.start();
			in = simDevice.getInputStream();
			out = simDevice.getOutputStream();
			Status.dispatchMessage("MicroGlide: simulation mode");
		}
		else {
			// Real stage.
			simDevice = null;

			if (serialPortName == null) {
				error("No serial port specified");
				return;
			}

			try {
				// Explicitly register the serial port's name.
				System.setProperty("SERIAL_PORT_LIST", serialPortName);
				CommPortIdentifier.addPortName(serialPortName,
						CommPortIdentifier.PORT_SERIAL,
						null);

				// Open the serial port, using the class name as the owner name.
				CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(serialPortName);
				// The owner name is the class's toString, e.g. "class
				// rentarel.ssi.hardware.MicroGlide".
				serialPort = (SerialPort)portId.open(
						getClass().toString(),
						COMM_PORT_TIMEOUT);

				// 9600 baud, 8 data bits, one stop bit, no parity.
				serialPort.setSerialPortParams(9600,
						SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1,
						SerialPort.PARITY_NONE);

				// No flow control.
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

				// Enable receive timeouts; not every driver supports them.
				serialPort.enableReceiveTimeout(DEFAULT_READ_TIMEOUT);
				// Without receive timeouts the streams are never assigned, so the cleanup below
				// closes the port.
				if (!serialPort.isReceiveTimeoutEnabled()) {
					error("Receive timeouts not supported by the Comm driver");
				}
				else {
					out = serialPort.getOutputStream();
					in = serialPort.getInputStream();
					Status.dispatchMessage("MicroGlide: " + serialPortName);
					try{
						// A failed initial query is recorded but the streams are kept, so the
						// stage can still be commanded.
						performQueryCommand();
					} catch(HardwareException hwe){
						error("Unable to query initial position");
					}
				}
			}
			catch (NoSuchPortException e) {
				error("Serial port " + serialPortName + " could not be found");
			}
			catch (PortInUseException e) {
				error("Serial port " + serialPortName + " in use");
			}
			catch (UnsupportedCommOperationException e) {
				error("Serial port " + serialPortName + " could not be configured: " +
						e.getMessage());
			}
			catch (IOException e) {
				error("Serial port " + serialPortName + " could not opened for writing: " +
						e.getMessage());
			}

			// Every failure path above leaves at least one stream null. Closing the port and
			// nulling all three makes write and read throw with the recorded error.
			if (in == null || out == null) {
				if (serialPort != null)
					serialPort.close();
				in = null;
				out = null;
				serialPort = null;
			}
		}
	}

	//}}}

	//{{{ close() method

	/**
	 * Stops the simulated device and closes the serial port.
	 */
	public void close()
	{
		// Either may be null, depending on the mode and on whether setup succeeded.
		if (simDevice != null)
			simDevice.stop();
		if (serialPort != null)
			serialPort.close();
	}

	//}}}

	//{{{ Getter/setter methods

	//{{{ isInitialized() method

	public boolean isInitialized() {return initialized;}

	//}}}

	//}}}

	//{{{ Public methods

	//{{{ initialize() method

	public void initialize() throws HardwareException
	{
		homeAll();
	}

	//}}}

	//{{{ homeAll() method

	public void homeAll() throws HardwareException
	{
		// Axes home one after another, each waiting for its full reply. An exception on X skips Y
		// and Z and leaves initialized unchanged.
		home('X');
		home('Y');
		home('Z');
		// The property change fires only on the first successful homing.
		if (!initialized) {
			initialized = true;
			firePropertyChange("initialized", false, true);
		}
	}

	//}}}

	//{{{ home() method

	public void home(char axis) throws HardwareException
	{
		// Any character other than 'X', 'Y' or 'Z' sends nothing and returns normally.
		switch (axis) {
			case 'X':
				performMotionCommand(HOME_X);
				break;
			case 'Y':
				performMotionCommand(HOME_Y);
				break;
			case 'Z':
				performMotionCommand(HOME_Z);
				break;
		}
	}

	//}}}

	//{{{ move() method

	public void move(char axis, int position) throws HardwareException
	{
		switch (axis) {
			case 'X':
				// e.g. move('Y', -250) sends "Y-250".
				performMotionCommand(MOVE_X + position);
				break;
			case 'Y':
				performMotionCommand(MOVE_Y + position);
				break;
			case 'Z':
				performMotionCommand(MOVE_Z + position);
				break;
		}
	}

	//}}}

	//{{{ moveToMount() method

	public void moveToMount() throws HardwareException
	{
		// Moves run sequentially, each waiting for its position reply, so an exception on X leaves
		// Y and Z where they were.
		move('X', mountX);
		move('Y', mountY);
		move('Z', mountZ);
	}

	//}}}

	//{{{ get method

	public int getX() {return x;}

	public int getY() {return y;}

	public int getZ() {return z;}

	/**
	 * Takes an int but compares against char literals, so callers pass 'X', 'Y' or 'Z'. Any other
	 * value trips the assertion, or returns 0 when assertions are off.
	 */
	public int get(int axis)
	{
		switch (axis) {
			case 'X':
				return getX();
			case 'Y':
				return getY();
			case 'Z':
				return getZ();
		}

		assert false;
		return 0;
	}

	//}}}

	//}}}

	//{{{ performMotionCommand() method

	private void performMotionCommand(String command) throws HardwareException
	{
		try {
			write(command);
			// Replies must arrive as start marker, stop marker, then position line; each is the
			// reply text after '#'.
			String m = read();

			if (m.charAt(0) != MOTION_START)
				hardwareException("Motion start signal (#s) not received");

			m = read();
			if (m.charAt(0) != MOTION_STOP)
				hardwareException("Motion stop signal (#e) not received");

			m = read();
			// A bad position line raises an exception but leaves x, y and z at their previous
			// values.
			if (!parsePosition(m))
				hardwareException("Final position not understood (" + command + "): " + m);
		}
		catch (IOException e) {
			hardwareException("Motion command failed (" + command + "): " + e);
		}
	}

	//}}}

	//{{{ performQueryCommand() method

	private void performQueryCommand() throws HardwareException
	{
		try {
			write(QUERY_POSITION);
			// The parse result is not checked, so a malformed reply leaves the cache unchanged
			// without an exception.
			String m = read();
			parsePosition(m);
		}
		catch (IOException e) {
			hardwareException("Query command failed (" + QUERY_POSITION + "): " + e);
		}
	}

	//}}}

	//{{{ parsePosition() method

	private boolean parsePosition(String position)
	{
		// Spaces and the letters X, Y and Z are delimiters, so "X 10 Y -5 Z 0" yields 10, -5 and
		// 0. All three are parsed before any field changes, and extra tokens are ignored.
		StringTokenizer st = new StringTokenizer(position, " XYZ");
		try {
			int toks[] = new int[3];
			toks[0] = Integer.parseInt(st.nextToken());
			toks[1] = Integer.parseInt(st.nextToken());
			toks[2] = Integer.parseInt(st.nextToken());
			int tempX = x;
			int tempY = y;
			int tempZ = z;
			x = toks[0];
			y = toks[1];
			z = toks[2];
			// Events fire only after all three fields hold the new values, each reporting its own
			// old and new value.
			firePropertyChange("x", tempX, x);
			firePropertyChange("y", tempY, y);
			firePropertyChange("z", tempZ, z);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	//}}}

	//{{{ error() method

	private void error(String error)
	{
		// The message goes to the user, and setError keeps it as the text write and read use when
		// the streams are null.
		Status.dispatchMessage("MicroGlide: " + error, "Error");
		setError(error);
	}

	//}}}

	//{{{ hardwareException() method

	/**
	 * Raise a HardwareException.
	 */
	private void hardwareException(String message) throws HardwareException
	{
		throw new HardwareException("MicroGlide", message);
	}

	//}}}

	//{{{ write() method

	private void write(String message) throws IOException, HardwareException
	{
		// A null stream means setup failed, so the command is refused with the last recorded
		// error.
		if (out == null)
			hardwareException(getLastError());

		// Write the message.
		out.write(PADDING);
		out.write(message.getBytes());
		out.write(EOL);
	}

	//}}}

	//{{{ read() method

	private String read() throws IOException, HardwareException
	{
		if (in == null)
			hardwareException(getLastError());

		StringBuffer text = new StringBuffer();

		// Read (discards) data until the beginning of response.
		int c;
		// Bytes before '#' are discarded; -1 there or in the loop below raises a timeout.
		for (c = in.read(); c != BOL; c = in.read()) {
			if (c == -1)
				hardwareException("Timed out waiting for response");
		}

		// Read data until EOL is found
		for (c = in.read(); c != EOL; c = in.read()) {
			if (c == -1)
				hardwareException("Timed out waiting for response");
			text.append((char)c);
		}

		return text.toString();
	}

	//}}}

	//{{{ SimulatedMicroGlide class

	private class SimulatedMicroGlide extends SimulatedDelimitedDevice
	{
		/**
		 * The simulator's own coordinates, separate from the outer cache, start at 0.
		 */
		private int x = 0;
		private int y = 0;
		private int z = 0;

		private SimulatedMicroGlide()
		{
			// EOL is the delimiter that splits incoming bytes into messages for processMessage.
			super(EOL);
		}

		/**
		 * Milliseconds of simulated travel per unit of distance.
		 */
		private static final int DELAY_FACTOR = 2;

		//{{{ processMessage() method

		protected void processMessage(byte[] message) throws InterruptedException
		{
			// trim strips the leading space padding, so the startsWith tests see the command
			// letter first.
			String s = new String(message).trim();

			if (s.startsWith(MOVE_X)) {
				int oldX = x;
				String posString = s.substring(MOVE_X.length(), s.length());
				try {
					// An unparsable position keeps the old coordinate, but a motion with the usual
					// three replies is still simulated.
					x = Integer.parseInt(posString);
				}
				catch (Exception e) {
				}
				// Beyond ±100 the coordinate is pulled one step back; e.g. X150 ends at 149, so
				// the reported position differs from the request.
				if (x > 100)
					x--;
				if (x < -100)
					x++;
				simulateMotionCommand(oldX, x);
			}
			else if (s.startsWith(MOVE_Y)) {
				int oldY = y;
				String posString = s.substring(MOVE_Y.length(), s.length());
				try {
					y = Integer.parseInt(posString);
				}
				catch (Exception e) {
				}
				if (y > 100)
					y--;
				if (y < -100)
					y++;
				simulateMotionCommand(oldY, y);
			}
			else if (s.startsWith(MOVE_Z)) {
				int oldZ = z;
				String posString = s.substring(MOVE_Z.length(), s.length());
				try {
					z = Integer.parseInt(posString);
				}
				catch (Exception e) {
				}
				if (z > 100)
					z--;
				if (z < -100)
					z++;
				simulateMotionCommand(oldZ, z);
			}
			else if (s.startsWith(HOME_X)) {
				int oldX = x;
				x = 0;
				simulateMotionCommand(oldX, x);
			}
			else if (s.startsWith(HOME_Y)) {
				int oldY = y;
				y = 0;
				simulateMotionCommand(oldY, y);
			}
			else if (s.startsWith(HOME_Z)) {
				int oldZ = z;
				z = 0;
				simulateMotionCommand(oldZ, z);
			}
			else if (s.startsWith(QUERY_POSITION)) {
				// A query gets only the position line, matching the single read in
				// performQueryCommand.
				postMessage(new String("#X " + x + " Y " + y + " Z " + z).getBytes());
			}
		}

		//}}}

		//{{{ simulateMotionCommand() method

		private void simulateMotionCommand(int oldPosition, int position) throws InterruptedException
		{
			// The replies follow the order performMotionCommand expects: start, stop, then
			// position.
			postMessage(new byte[] { BOL, MOTION_START, EOL });

			// The delay scales with distance; e.g. moving from 0 to 149 sleeps 298 ms.
			Thread.sleep(Math.abs(oldPosition - position) * DELAY_FACTOR);

			postMessage(new byte[] { BOL, MOTION_STOP, EOL });
			// Reports all three simulated coordinates, not only the axis that moved.
			postMessage(new String("#X " + x + " Y " + y + " Z " + z + (char)EOL).getBytes());
		}

		//}}}
	}

	//}}}
}

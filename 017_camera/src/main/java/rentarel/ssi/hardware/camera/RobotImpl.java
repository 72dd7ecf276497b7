/*
 * Drives a sample-mounting robot through a CameraManClient by sending text commands, parsed into
 * TclParams, and reading back a standard reply. Every command goes through executeCommand, which
 * sends the request with a timeout and hands the reply to parseStandardResponse. That step updates
 * the cached mounted pin for the currently selected mount point, fires a "mountedSample" property
 * change, and turns a false Status into a HardwareException. Operations tied to one mount point
 * call setMountPoint first, so the cached mountPoint decides which slot of mountedPosition a reply
 * updates. On a panic signal it sends Abort.
 */
package rentarel.ssi.hardware.camera;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.actor.robot.Robot;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.HardwareException;
import rentarel.ssi.panicserv.PanicListener;

class RobotImpl implements Robot, PanicListener {
	private final CameraManClient client;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * 3 * 60 * 1000 = 180000 ms, three minutes, used by every command sent without an explicit
	 * timeout.
	 */
	private static final long DEFAULT_REQUEST_TIMEOUT = 3 * 60 * 1000;

	/**
	 * Configuration key for the number of mount points; the constructor falls back to 1 when it is
	 * absent.
	 */
	private static final String MOUNT_POINT_COUNT = "mountPointCount";

	private static final int REC_SUCCESS = 0;
	private static final int REC_PIN_NOT_DETECTED = 1;
	private static final int REC_PIN_DETECTED = 2;
	private static final int REC_COLLET_CLOSE_ERROR = 3;
	private static final int REC_COLLET_OPEN_ERROR = 4;
	private static final int REC_DEWAR_OPEN_ERROR = 5;
	private static final int REC_DEWAR_CLOSE_ERROR = 6;
	private static final int REC_BAR_CODE_SCAN_FAILED = 7;
	private static final int REC_RETRACTOR_TIMEOUT = 9;
	private static final int REC_DETECTOR_TOO_CLOSE = 28;
	private static final int REC_BEAM_STOP_IN_WAY = 29;
	private static final int REC_PIN_MOUNTED_FROM_AUX = 30;
	private static final int REC_INCORRECT_START_POSITION = 7;
	private static final int REC_UNKNOWN_POSITION = 8;
	private static final int REC_INVALID_PIN_FROM_ROBOT = 21;
	private static final int REC_NOT_AT_START_POSITION = 23;
	private static final int REC_INVALID_STOP_POSITION = 26;
	private static final int REC_INVALID_PIN = 20;
	private static final int REC_ROBOT_CONNECT_LOST = 11;
	private static final int REC_PIN_ALREADY_MOUNTED = 24;
	private static final int REC_NO_PIN_MOUNTED = 25;

	/**
	 * Fixed at construction; valid indices run from 0 to mountPointCount - 1, as verifyMountPoint
	 * checks.
	 */
	private final int mountPointCount;
	/**
	 * Cached pin per mount point, null when nothing is mounted; it is only written from robot
	 * replies in parseStandardResponse.
	 */
	private final Position[] mountedPosition;

	/**
	 * Mount point last sent with SetDetector; -1 means none is selected, so the next setMountPoint
	 * call always sends the command.
	 */
	private int mountPoint = -1;
	private boolean initialized = false;
	private int speed = -1;

	/**
	 * Indexed by the ErrorCode value of a reply; null entries and out-of-range codes are turned
	 * into a generic message by getRobotErrorCodeString.
	 */
	private static final String ROBOT_ERROR_CODES[] = { "Error code not set", "Pin not detected", "Pin detected",
			"Collet Close Error", "Collet Open Error", "Dewar Open Error",
			"Bar Code Scan Failed", "Incorrect Start Position", "Unknown Position",
			"Retractor timeout", null, "Robot Connect Lost", null, null, null,
			null, null, null, null, null, "Invalid pin position from CameraMan2",
			"Invalid pin from Robot programs", "Dewar Close Error",
			"Not at start position", "Pin already mounted", "No pin mounted",
			"Invalid stop position", null, "Detector too close",
			"Beam stop in the way", "Pin Mounted from auxiliary sensor" };

	private static final String[] LOCATION_CODES = { "Wait", "Safe", "Soak", "Soak Approach", "Dewar Approach",
			"Grab 1", "Grab 1 Approach", "Gonio Approach", "Gonio", "Anneal Approach", "Anneal", "Pin Detect",
			"Pin Detect Approach", "Scan", "Grab 2 Approach", "Grab 2", "Path 1", "Path 2", "Path 3", "Dewar Path 1",
			"Dewar Path 2", "Dewar Path 3", "Dry Approach", "Dry Up", "Dry Down" };

	/**
	 * Each SetDetector reply carries MountedPin, so selecting every mount point in turn fills
	 * mountedPosition from the robot. A failure is only logged and leaves that slot null, so
	 * construction itself never fails.
	 */
	public RobotImpl(CameraManClient client) {
		assert client != null;

		this.client = client;
		Logger.getLogger(Robot.class).info("Robot: CameraMan2");

		mountPointCount = ActorUtils.getConfiguration().getInt(MOUNT_POINT_COUNT, 1);
		mountedPosition = new Position[mountPointCount];
		for (int mountPoint = 0; mountPoint < mountPointCount; mountPoint++) {
			mountedPosition[mountPoint] = null;
			try {
				setMountPoint(mountPoint);
			} catch (HardwareException e) {
				Logger.getLogger(Robot.class).error("Error determining mounted pin for mount point " + mountPoint + ": " + e.getMessage());
			}
		}
	}

	@Override
	public void close() {
		try {
			client.disconnect();
		} catch (IOException e) {
			// Ignore
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public int getSpeed() {
		return speed;
	}

	@Override
	public int getMountPointCount() {
		return mountPointCount;
	}

	@Override
	public Position getMountedSample(int mountPoint) {
		return mountedPosition[mountPoint];
	}

	@Override
	public void setMountedSample(int mountPoint, Position position) throws HardwareException {
		// Talks to the hardware only when the position differs from the cache; null against null
		// counts as equal, so clearing an empty slot sends nothing.
		if (!equalPositions(position, mountedPosition[mountPoint])) {
			setMountPoint(mountPoint);
			// A null position becomes "Dewar = 0 Magazine = 0 Position = 0", which tells the robot
			// that nothing is mounted.
			executeCommand("SetMountedPin " + RobotImpl.convertPosition(position, null));
		}
	}

	@Override
	public void initialize() throws HardwareException {
		// Initialization gets 20 s instead of the three-minute default.
		executeCommand("RobotInitialize", 20 * 1000);

		// Resetting to -1 forces the loop to send SetDetector for every point, including the one
		// already selected, so every cached pin is refreshed from the robot.
		mountPoint = -1;
		for (int mountPoint = 0; mountPoint < mountPointCount; mountPoint++) {
			setMountPoint(mountPoint);
		}

		// The "initialized" event fires only on the first successful call; later calls still
		// re-read the mounted pins.
		if (!initialized) {
			initialized = true;
			pcs.firePropertyChange("initialized", false, true);
		}
	}

	@Override
	public void goToReadyPosition() throws HardwareException {
		executeCommand("GoToWait");
	}

	@Override
	public void dismountSample(int mountPoint) throws HardwareException {
		setMountPoint(mountPoint);
		// Uses the cached pin; when the slot is null the command carries all-zero coordinates.
		executeCommand("Dismount " + RobotImpl.convertPosition(mountedPosition[mountPoint], null));
	}

	@Override
	public void mountSample(int mountPoint, Position position) throws HardwareException {
		setMountPoint(mountPoint);
		// An empty slot gets a plain Mount; otherwise Exchange names both pins with Old and New
		// prefixes, e.g. "OldDewar = 1 OldMagazine = 2 OldPosition = 5 NewDewar = 1 NewMagazine =
		// 3 NewPosition = 7".
		if (mountedPosition[mountPoint] == null) {
			executeCommand("Mount " + RobotImpl.convertPosition(position, null));
		} else {
			executeCommand("Exchange " + RobotImpl.convertPosition(mountedPosition[mountPoint], "Old") + " "
					+ RobotImpl.convertPosition(position, "New"));
		}
	}

	@Override
	public void verifyOkToDismount(int mountPoint) throws HardwareException {
		verifyMountPoint(mountPoint);
		if (mountedPosition[mountPoint] == null) {
			throw new HardwareException("Robot", "Nothing to dismount");
		}
	}

	@Override
	public void verifyOkToMount(int mountPoint, Position position) throws HardwareException {
		// An empty slot accepts any position. An occupied one rejects, in this order: the same pin
		// again, any swap away from a mounted special pin, and a special pin arriving over a
		// sample.
		verifyMountPoint(mountPoint);
		if (mountedPosition[mountPoint] == null) {
			return;
		}
		if (position.equals(mountedPosition[mountPoint])) {
			throw new HardwareException("Robot", position + " is already mounted");
		}
		if (mountedPosition[mountPoint].isSpecialPin()) {
			throw new HardwareException("Robot", mountedPosition[mountPoint] + " is mounted");
		}
		if (position.isSpecialPin()) {
			throw new HardwareException("Robot", "Cannot mount a special pin if a sample is mounted");
		}
	}

	@Override
	public void verifyMountPoint(int mountPoint) throws HardwareException {
		if (mountPoint >= 0 && mountPoint < mountPointCount) {
			return;
		}

		throw new HardwareException("Invalid mount point " + mountPoint);
	}

	@Override
	public void soak() throws HardwareException {
		executeCommand("Soak Dewar = 1 Wait = ON");
	}

	@Override
	public void stopSoak() throws HardwareException {
		executeCommand("StopSoaking");
	}

	@Override
	public void dryGrabber() throws HardwareException {
		executeCommand("Dry Wait = ON");
	}

	@Override
	public void anneal(int mountPoint) throws HardwareException {
		setMountPoint(mountPoint);
		executeCommand("Anneal");
	}

	@Override
	public void setDewarOpen(boolean open) throws HardwareException {
		executeCommand("Dewar Dewar = 1 Open = " + (open ? "ON" : "OFF"));
	}

	@Override
	public void executeProgram(String name, Object[] params, int timeout) throws HardwareException {
		// This method and the two register methods below always throw, because CameraMan offers no
		// such operations.
		throw new HardwareException("Robot", "Executing arbitrary programs is not supported via CameraMan");
	}

	@Override
	public int readIntegerRegister(int register) throws HardwareException {
		throw new HardwareException("Robot", "Manipulating integer registers is not supported via CameraMan");
	}

	@Override
	public void setIntegerRegister(int register, int value) throws HardwareException {
		throw new HardwareException("Robot", "Manipulating integer registers is not supported via CameraMan");
	}

	@Override
	public void panicSignaled() {
		try {
			// The panic callback cannot throw, so a failed Abort is swallowed.
			executeCommand("Abort");
		} catch (HardwareException e) {
			// Ignore
		}
	}

	@Override
	public void panicReset() {
		// Nothing to do
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	private void setMountPoint(int mountPoint) throws HardwareException {
		// The field is updated before the command is sent because parseStandardResponse uses
		// this.mountPoint to decide which slot the reply's MountedPin belongs to. A failing
		// SetDetector still leaves the new value cached.
		if (this.mountPoint != mountPoint) {
			this.mountPoint = mountPoint;
			// Switching the mount point gets a short 5 s timeout.
			executeCommand("SetDetector Detector = " + mountPoint, 5000);
		}
	}

	private void executeCommand(String command) throws HardwareException {
		executeCommand(command, DEFAULT_REQUEST_TIMEOUT);
	}

	private void executeCommand(String command, long timeoutMillis) throws HardwareException {
		try {
			// Command strings are built in this class, so a parse failure here is a programming
			// error and becomes IllegalArgumentException rather than HardwareException.
			executeCommand(new TclParams(command), timeoutMillis);
		} catch (TclParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void executeCommand(TclParams command) throws HardwareException {
		executeCommand(command, DEFAULT_REQUEST_TIMEOUT);
	}

	private void executeCommand(TclParams command, long timeoutMillis) throws HardwareException {
		try {
			// Both I/O failures and unparsable replies are reported to callers as
			// HardwareException with source "Robot".
			TclParams response = (TclParams) client.sendRequest(command, timeoutMillis);
			parseStandardResponse(response);
		} catch (IOException e) {
			throw new HardwareException("Robot", "CameraMan command failed: " + e.getMessage());
		} catch (TclParseException e) {
			throw new HardwareException("Robot", "CameraMan command failed: " + e.getMessage());
		}
	}

	private void parseStandardResponse(TclParams response) throws TclParseException, HardwareException {
		// The mounted pin is read and cached before Status is checked, so even a failed command
		// refreshes the cache and fires the change event.
		Position newMountedPosition = convertPosition(response.getInt("MountedPin"));
		if (!equalPositions(newMountedPosition, mountedPosition[mountPoint])) {
			Position oldMountedPosition = mountedPosition[mountPoint];
			mountedPosition[mountPoint] = newMountedPosition;
			pcs.firePropertyChange("mountedSample", oldMountedPosition, newMountedPosition);
		}

		if (!response.getBoolean("Status")) {
			String robotErrorString = getRobotErrorCodeString(response.getInt("ErrorCode"));
			throw new HardwareException("Robot", "CameraMan command failed: " + robotErrorString);
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and a non-null p1 defers to Position.equals.
	 */
	private static boolean equalPositions(Position p1, Position p2) {
		if (p1 == null) {
			if (p2 == null) {
				return true;
			}
		} else if (p1.equals(p2)) {
			return true;
		}

		return false;
	}

	// The last three digits of the pin code hold the magazine (hundreds) and the position (last two digits)
	private static Position convertPosition(int mountedPinCode) throws TclParseException {
		// Example: code 12345 gives val 345, magazine 3, position 45. Zero or negative codes mean
		// no pin and yield null. Any exception thrown while building the Position becomes a
		// TclParseException, which executeCommand reports as a HardwareException.
		try {
			if (mountedPinCode <= 0) {
				return null;
			}

			int val = mountedPinCode % 1000;
			int mag = val / 100;
			int pos = val % 100;

			return new Position(mag, pos);
		} catch (Exception e) {
			throw new TclParseException("Unable to convert " + mountedPinCode + " to a Position object: "
					+ e.getMessage());
		}
	}

	private static String convertPosition(Position p, String prefix) {
		// The prefix is placed before each of the three keys, so "Old" yields OldDewar,
		// OldMagazine and OldPosition.
		if (prefix == null) {
			prefix = "";
		}

		if (p == null) {
			return prefix + "Dewar = 0 " + prefix + "Magazine = 0 " + prefix + "Position = 0";
		}

		return prefix + "Dewar = 1 " + prefix + "Magazine = " + p.getMag() + " " + prefix + "Position = " + p.getPos();
	}

	private static String getRobotErrorCodeString(int code) {
		// Example: code 9 gives "Retractor timeout"; code 10 maps to a null entry and code 40 is
		// out of range, so both produce "Unknown Robot Error Code (n)".
		String msg = (code >= 0 && code < ROBOT_ERROR_CODES.length) ? ROBOT_ERROR_CODES[code] : null;
		return (msg != null) ? msg : "Unknown Robot Error Code (" + code + ")";
	}

	private static String getLocationCodeString(int code) {
		return LOCATION_CODES[code];
	}
}

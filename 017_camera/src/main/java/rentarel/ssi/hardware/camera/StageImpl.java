/*
 * Drives a motorized stage through a CameraManClient, sending each action with a fixed 10 s
 * timeout. Every reply's X, Y and Z values pass through setStagePosition, which caches them and
 * fires "x", "y" or "z" property changes only for axes whose value changed. The mount coordinates
 * come from configuration, defaulting to 0.
 */
package rentarel.ssi.hardware.camera;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.HardwareException;

class StageImpl implements Stage {
	/**
	 * 10000 ms, used for every stage request.
	 */
	private static final long REQUEST_TIMEOUT = 10000;

	private static final String MOUNT_X = "stageMountX";
	private static final String MOUNT_Y = "stageMountY";
	private static final String MOUNT_Z = "stageMountZ";

	private final CameraManClient client;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * Read once from configuration and used only by moveToMount.
	 */
	private final int mountX;
	private final int mountY;
	private final int mountZ;

	private boolean initialized = false;

	/**
	 * Last position reported by the robot, 0 until the first reply; move uses these values to keep
	 * the other axes in place.
	 */
	private int x = 0;
	private int y = 0;
	private int z = 0;

	public StageImpl(CameraManClientModule module) {
		client = module.getCameraManClient();

		Configuration config = ActorUtils.getConfiguration();
		mountX = config.getInt(MOUNT_X, 0);
		mountY = config.getInt(MOUNT_Y, 0);
		mountZ = config.getInt(MOUNT_Z, 0);

		Logger.getLogger(Stage.class).info("Stage: CameraMan2");
	}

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
	public void initialize() throws HardwareException {
		performAction("MicroGlideInitialize Activate = ON");

		// The event is fired on each successful call, since the old value passed is always false.
		initialized = true;
		pcs.firePropertyChange("initialized", false, true);
	}

	@Override
	public void homeAll() throws HardwareException {
		performAction("MicroGlideHome");
	}

	@Override
	public void home(char axis) throws HardwareException {
		// Homing one axis is an absolute move of that axis to 0, unlike homeAll, which sends a
		// dedicated command.
		move(axis, 0);
	}

	@Override
	public void move(char axis, int pos) throws HardwareException {
		// The request first carries all three cached positions and then overwrites one axis, so
		// the other axes stay put. With x=100, y=200, z=50, move('Y', 300) sends X=100, Y=300,
		// Z=50.
		TclParams req = new TclParams();
		req.setCommand("MicroGlideMove");
		req.putBoolean("Absolute", true);
		req.putInt("X", x);
		req.putInt("Y", y);
		req.putInt("Z", z);

		switch (axis) {
		case 'X':
			req.putInt("X", pos);
			break;
		case 'Y':
			req.putInt("Y", pos);
			break;
		case 'Z':
			req.putInt("Z", pos);
			break;
		default:
			// Only the upper-case letters X, Y and Z are accepted.
			throw new IllegalArgumentException("Bad axis " + axis);
		}

		performAction(req);
	}

	@Override
	public void moveToMount() throws HardwareException {
		performAction("MicroGlideMove Absolute = ON X = " + mountX + " Y = " + mountY + " Z = " + mountZ);
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public int getZ() {
		return z;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(name, listener);
	}

	private void performAction(String action) throws HardwareException {
		try {
			performAction(new TclParams(action));
		} catch (TclParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void performAction(TclParams action) throws HardwareException {
		try {
			// Unlike the robot replies, no Status field is checked; the reply is read only for the
			// new position, and missing or bad fields become HardwareException.
			TclParams response = (TclParams) client.sendRequest(action, REQUEST_TIMEOUT);
			parseResponse(response);
		} catch (IOException e) {
			throw new HardwareException("MicroGlide", "CameraMan command failed: " + e.getMessage());
		}
	}

	private void parseResponse(TclParams response) throws HardwareException {
		try {
			int currentX = response.getInt("X");
			int currentY = response.getInt("Y");
			int currentZ = response.getInt("Z");

			setStagePosition(currentX, currentY, currentZ);
		} catch (TclParseException e) {
			throw new HardwareException("MicroGlide", "Unable to parse response: " + e.getMessage());
		}
	}

	/**
	 * Package-private so that code in the same package can push positions in; each axis is
	 * compared and notified separately.
	 */
	void setStagePosition(int newX, int newY, int newZ) {
		if (x != newX) {
			int oldX = x;
			x = newX;
			pcs.firePropertyChange("x", oldX, x);
		}
		if (y != newY) {
			int oldY = y;
			y = newY;
			pcs.firePropertyChange("y", oldY, y);
		}
		if (z != newZ) {
			int oldZ = z;
			z = newZ;
			pcs.firePropertyChange("z", oldZ, z);
		}
	}
}

package rentarel.ssi.adsc;

import java.util.HashMap;

import rentarel.ssi.core.AbstractCommandModel;
import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.instrument.InstrTclParams;

/**
 * Implements a model for the Init command.
 */
public class InitModel extends AbstractCommandModel {

	/**
	 * Enumeration class for devices.
	 */
	public static class Device {

		/**
		 * Static storage for initialized instances.
		 */
		private final static HashMap devices = new HashMap();

		/**
		 * Device name.
		 */
		private final String name;

		/**
		 * Private constructor prevents creation by clients.
		 * 
		 * @param name
		 *            device name
		 */
		private Device(final String name) {
			// Each constant registers itself by name as it is created. devices is declared above
			// the constants because static fields initialise in textual order. A repeated name
			// would replace the earlier entry.
			this.name = name;
			devices.put(name, this);
		}

		/**
		 * Get the name of the device.
		 * 
		 * @return the name
		 */
		public final String getName() {
			return name;
		}

		/**
		 * Prints the device name uninterpreted.
		 * 
		 * @return the device name
		 */
		public final String toString() {
			return name;
		}

		/**
		 * Tests this instance for equality. Calls the identical
		 * <tt>Object.equals()</tt> method, obviating the need for
		 * distinct names.
		 * 
		 * @param obj -
		 *            object to test
		 * @return true if obj is this same instance
		 */
		public final boolean equals(final Object obj) {
			// Identity equality holds because each name maps to exactly one instance.
			return super.equals(obj);
		}

		/**
		 * Returns the hash code of this instance object. Calls the
		 * identical <tt>Object.hashCode()</tt> method, obviating the need
		 * for distinct names.
		 * 
		 * @return the hash code
		 */
		public final int hashCode() {
			return super.hashCode();
		}

		/**
		 * Given a string name, it returns the corresponding device instance.
		 * Used to translate from Tcl.
		 * 
		 * @param name -
		 *            string representation of device name
		 * @return the device instance
		 */
		public static Device valueOf(final String name) {
			// An unregistered name returns null.
			return (Device) devices.get(name);
		}

		/** the crystal goniometer. */
		public static final Device CRYS_GONIO = new Device("CrysGonio");

		/** the detector goniometer. */
		public static final Device DET_GONIO = new Device("DetGonio");

		/** all devices. */
		public static final Device ALL = new Device("All");
	}

	private static final String COMMAND = "Init";

	private static final String KEY_DEVICE = "Device";

	private static final Device DEVICE_DEFAULT = Device.ALL;

	/**
	 * Default constructor.
	 */
	public InitModel() {
		// The defaults put a Device entry in every model, which getDevice and setDevice rely on.
		setDefaults(params);
	}

	public InitModel(final boolean crysGonio, final boolean detGonio) {
		this();
		// When both flags are true, ALL takes priority over the single devices.
		if (crysGonio && detGonio) {
			setDevice(Device.ALL);
		} else if (crysGonio) {
			setDevice(Device.CRYS_GONIO);
		} else if (detGonio) {
			setDevice(Device.DET_GONIO);
		} else {
			throw new IllegalArgumentException(
					"Both crys and det cannot be false");
		}
	}

	/**
	 * Copy constructor.
	 * 
	 * @param model -
	 *            InitModel to be copied
	 */
	public InitModel(final InitModel model) {
		this();
		// this() sets the defaults first, then the copied values overwrite them.
		putAll(model);
	}

	/**
	 * Copies another InitModel.
	 * 
	 * @param model the InitModel
	 */
	public void putAll(final InitModel model) {
		putAll(model.params);
	}

	public Device getDevice() {
		Device device = null;
		try {
			// The result is null if the stored name is not a registered device.
			device = Device.valueOf(params.getString(KEY_DEVICE));
		} catch (final KeyNotFoundException e) {
			assert params.containsKey("Device") : "Device value not initialized!";
		}
		return device;
	}

	public void setDevice(final Device device) {
		// The old value is read before it is overwritten, so the change event can report both
		// values.
		final String oldName = get(KEY_DEVICE).toString();
		params.putObject(KEY_DEVICE, device.getName());
		// Listeners receive device names, not Device instances.
		firePropertyChange(KEY_DEVICE, oldName, device.getName());
	}

	public String getScript() {
		// For example, the default model yields the "# Initialize" header followed by the Init
		// command with Device All.
		return "# Initialize\n"
				+ InstrTclParams.createFromTclParams(params).toString();
	}
	
	public TclParams getServerParams() {
		// The live params map is returned, so changes made by callers alter this model.
		return params;
	}

	/*
	 * Private functions
	 */

	/**
	 * Given a string name, it sets the corresponding device value. Used to
	 * translate from Tcl.
	 * 
	 * @param name -
	 *            string representation of device name
	 */
	private void setDevice(final String name) {
		final Device device = Device.valueOf(name);
		// An unknown name is reported on stderr and leaves the current device unchanged.
		if (device == null) {
			System.err.println("Illegal device value \"" + name + "\"");
		} else {
			setDevice(device);
		}
	}

	/**
	 * Sets default values into the params map.
	 * 
	 * @param params the map to set values into.
	 */
	private final void setDefaults(final TclParams params) {
		params.setCommand(COMMAND);
		params.putString(KEY_DEVICE, DEVICE_DEFAULT.toString());
	}

}

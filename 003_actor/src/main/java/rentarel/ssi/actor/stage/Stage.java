/*
 * Defines a three-axis stage: setup and teardown, homing, moves on an axis in microns, and getters
 * for the current position, with changes reported to PropertyChangeListeners.
 */
package rentarel.ssi.actor.stage;

import java.beans.PropertyChangeListener;

import rentarel.ssi.core.util.HardwareException;

public interface Stage {
	public static final String DEVICE_NAME = "MicroGlide";

	/**
	 * Axis identifiers passed as the char argument to home and move.
	 */
	public static final char X_AXIS = 'X';
	public static final char Y_AXIS = 'Y';
	public static final char Z_AXIS = 'Z';

	/**
	 * Property names for registering listeners; the three position names match getX, getY and
	 * getZ.
	 */
	public static final String PROPERTY_INITIALIZED = "initialized";
	public static final String PROPERTY_X = "x";
	public static final String PROPERTY_Y = "y";
	public static final String PROPERTY_Z = "z";

	public void close();

	public boolean isInitialized();

	public void initialize() throws HardwareException;

	public void homeAll() throws HardwareException;

	public void home(char axis) throws HardwareException;

	public void move(char axis, int microns) throws HardwareException;

	public void moveToMount() throws HardwareException;

	public int getX();

	public int getY();

	public int getZ();

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}

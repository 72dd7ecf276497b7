package rentarel.ssi.actor.robot;

import java.beans.PropertyChangeListener;

import rentarel.ssi.core.util.HardwareException;

/**
 * The interface to the Robot to be implemented by 
 * implementation provider.
 */
public interface Robot {
    /**
     * A mountPoint argument is an index into the robot's mount points, and getMountPointCount
     * gives how many there are.
     */
    static final String DEVICE_NAME = "Robot";
    /**
     * These are the property names for listeners registered with the two-argument
     * addPropertyChangeListener.
     */
    static final String PROPERTY_INITIALIZED = "initialized";
    static final String PROPERTY_MOUNTED_SAMPLE = "mountedSample";

    void close();

    boolean isInitialized();

    int getSpeed();

    int getMountPointCount();

    Position getMountedSample(int mountPoint);

    void setMountedSample(int mountPoint, Position pos) throws HardwareException;

    void initialize() throws HardwareException;

    void goToReadyPosition() throws HardwareException;

    void dismountSample(int mountPoint) throws HardwareException;

    /**
     * The verify methods report a refusal by throwing HardwareException, not by returning a flag,
     * so callers can check before moving anything.
     */
    void mountSample(int mountPoint, Position position) throws HardwareException;

    /**
     * @throws HardwareException if okay to dismount is not true
     */
    void verifyOkToDismount(int mountPoint) throws HardwareException;

    /**
     * @throws HardwareException if okay to mount is not true
     */
    void verifyOkToMount(int mountPoint, Position position) throws HardwareException;

    /**
     * Verifies we have valid mounting information from the Robot.
     */
    void verifyMountPoint(int mountPoint) throws HardwareException;

    void soak() throws HardwareException;

    void stopSoak() throws HardwareException;

    void dryGrabber() throws HardwareException;

    void anneal(int mountPoint) throws HardwareException;

    void setDewarOpen(boolean open) throws HardwareException;

    /**
     * The timeout is given in milliseconds.
     */
    void executeProgram(String name, Object[] args, int msecTimeout) throws HardwareException;

    int readIntegerRegister(int register) throws HardwareException;

    void setIntegerRegister(int register, int value) throws HardwareException;

    void panicSignaled();
    void panicReset();

    void addPropertyChangeListener(PropertyChangeListener listener);
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}

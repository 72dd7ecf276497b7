package rentarel.ssi.robot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.actor.robot.Robot;
import rentarel.ssi.core.comm.SimulatedDevice;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.Hardware;
import rentarel.ssi.core.util.HardwareException;
import rentarel.ssi.panicserv.PanicClient;
import rentarel.ssi.panicserv.PanicListener;

/**
 * This class implements an encapsulation of the Rentarel ACTOR robot.
 */
public final class Actor extends Hardware implements Robot, PanicListener
{
    /** Default serial port name, chosen from the operating system name */
    public static String DEFAULT_SERIAL_PORT;

    private static final boolean DEBUG = false;

    /**
     * Program timeouts in seconds at 100% speed, scaled to the current speed by adjustTimeout().
     * INIT_TIMEOUT is used instead as a 15 ms sleep in toggleServo().
     */
    private static final int INIT_TIMEOUT           = 15;
    private static final int READY_TIMEOUT          = 10;
    private static final int MOUNT_TIMEOUT          = 60;
    private static final int DISMOUNT_TIMEOUT       = 55;
    private static final int DRY_TIMEOUT            = 120;
    private static final int SOAK_TIMEOUT           = 45;
    private static final int ZERO_RETURN_TIMEOUT    = 10;

    private static final int COMM_PORT_TIMEOUT      = 2000; // time to allow a comm port to be opened
    private static final int DEFAULT_READ_TIMEOUT   = 20000; // comm ports receive timeout (milliseconds)
    private static final int SIMULATOR_DELAY_FACTOR = 1; // amount of speedup for DeviceSimulator

    static {
        // set default comm port based on os name (assuming only two values)
        if (System.getProperty("os.name").indexOf("Win") != -1)
            DEFAULT_SERIAL_PORT = "COM1";
        else
            DEFAULT_SERIAL_PORT = "/dev/ttyS0";
    }

    /** Configuration key for serial port */
    public static final String SERIAL_PORT = "robotSerialPort";

    /** Configuration key for baud rate */
    public static final String BAUD_RATE = "robotBaudRate";

    /** Configuration key for mount point count */
    public static final String MOUNT_POINT_COUNT = "mountPointCount";

    /** Configuration key to remember sample config on last crash or exit */
    public static final String MOUNTED_SAMPLE = "mountedSample";

    /** Configuration key to control whether a separate soak program step is used */
    public static final String USE_SEP_SOAK = "useSeparateSoak";

    /** Configuration key to control whether pin sensing used */
    public static final String USE_PIN_SENSING = "usePinSensing";

    /** Configuration key for the delay after starting a robot program */
    public static final String ROBOT_INSTRUCTION_DELAY = "robotInstructionDelay";

    /** Configuration prefix, full key is formed by appending register number */
    public static final String DEFAULT_INTEGER_REGISTER = "defaultIntegerRegister";

    private static final byte ENQ = 0x05;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;

    private static final int TOKEN_RUN_PROGRAM          = 44;
    private static final int TOKEN_STOP_PROGRAM         = 45;
    private static final int TOKEN_ZERO_RETURN          = 65;
    private static final int TOKEN_SERVO_ON             = 74;
    private static final int TOKEN_SERVO_OFF            = 75;
    private static final int TOKEN_SET_SPECIAL_REGISTER = 113;
    private static final int TOKEN_GET_SPECIAL_REGISTER = 114;
    private static final int TOKEN_STATUS               = 121;

    private static final int INTEGER_REGISTER_COUNT     = 30;

    // Special integers register definitions.
    private static final int MOUNT_POINT_REGISTER     = 5;
    private static final int PIN_SENSING_REGISTER     = 7;
    private static final int ERROR_CODE_REGISTER      = 20;
    private static final int MOUNTED_PIN_ID_REGISTER     = 22;

    // error codes
    private static final int NO_ERROR                 = 0;
    private static final int PIN_NOT_DETECTED_ERROR   = 1;
    private static final int PIN_DETECTED_ERROR       = 2;

    private boolean simulated = true;
    private String serialPortName = DEFAULT_SERIAL_PORT;
    private SerialPort serialPort = null;
    private final SimulatedActor simDevice;
    private OutputStream out;
    private InputStream in;

    private boolean initialized = false;
    private boolean ready = false;

    private boolean errorLocked = false;

    private final int mountPointCount;
    private final Position[] mountedPosition;

    /**
     * volatile so a value set through panicSignaled() is seen by a thread polling in
     * waitUntilReady().
     */
    private volatile boolean panicSignaled = false;
    private final boolean useSeparateSoak;
    private final int robotInstructionDelay;

    // message numbers used to match outgoing packets with incoming reply packets
    private static int messageNumber = (int) System.currentTimeMillis();

    private boolean externControlMode = false;
    private boolean servoOn = false;
    private boolean zeroReturn = false;
    private boolean zeroReturning = false;
    private boolean running = false;
    private boolean jogMode = false;
    private boolean pauseMode = false;
    private boolean eStop = false;
    private boolean error = false;
    private byte speed = 50;

    private final Configuration config = ActorUtils.getConfiguration();
    private final Configuration state = ActorUtils.getRobotStateConfiguration();
    private final Logger logger     = Logger.getLogger(getClass());

    /**
     * Constructs a given Actor object operating in either simulation or hardware mode.
     * @param simulated true for simulation mode, false for real hardware.
     */
    public Actor(boolean simulated)
    {
        // Registered first, so panic signals are received even when the serial port cannot be
        // opened.
        PanicClient.addPanicListener(this);
        this.simulated = simulated;

        // mountPointCount defaults to 1. It sizes mountedPosition and bounds verifyMountPoint().
        mountPointCount = config.getInt(MOUNT_POINT_COUNT, 1);

        // read configuration values
        serialPortName = config.get(SERIAL_PORT, serialPortName);
        useSeparateSoak = config.getBoolean(USE_SEP_SOAK, true);
        // Milliseconds slept after each run token, defaulting to 1000.
        robotInstructionDelay = config.getInt(ROBOT_INSTRUCTION_DELAY, 1000);

        // One slot per mount point, restored from the state keys mountedSample0, mountedSample1
        // and so on. A missing or unreadable entry leaves the slot empty.
        mountedPosition = new Position[mountPointCount];
        for (int i = 0; i < mountPointCount; ++i)
        {
            String sampleKey = state.get(MOUNTED_SAMPLE + i, null);
            try {
                mountedPosition[i] = Position.valueOf(sampleKey);
            } catch (Exception e) {
                // sampleKey parameter is expected to be invalid (a sign that nothing
                // is mounted).  No need to log an exception.
                mountedPosition[i] = null;
            }
        }

        if (simulated)
        {
            simDevice = new SimulatedActor();
            simDevice.start();

            in = simDevice.getInputStream();
            out = simDevice.getOutputStream();
            logger.info("Robot: simulation mode");
        }
        else
        {
            simDevice = null;

            if ( serialPortName == null )
            {
                error("No serial port specified");
            }
            else
            {
                try
                {
                    // configure serial port
                    System.setProperty("SERIAL_PORT_LIST", serialPortName);
                    CommPortIdentifier.addPortName(serialPortName, CommPortIdentifier.PORT_SERIAL, null);
                    CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(serialPortName);
                    // Waits up to 2000 ms for another owner to release the port before
                    // PortInUseException is thrown.
                    serialPort = (SerialPort)portIdentifier.open(getClass().toString(), COMM_PORT_TIMEOUT);
                    int baudRate = config.getInt(BAUD_RATE, 9600);
                    serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                                                   SerialPort.PARITY_NONE);
                    serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                    // Reads return -1 after 20 s without data. transmitSingleBlock() relies on
                    // this to detect a silent controller, so a driver without receive timeouts is
                    // treated as an error.
                    serialPort.enableReceiveTimeout(DEFAULT_READ_TIMEOUT);
                    if (!serialPort.isReceiveTimeoutEnabled())
                    {
                        error("Receive timeouts not supported by the Comm driver");
                    }
                    else
                    {
                        out = serialPort.getOutputStream();
                        in  = serialPort.getInputStream();
                        logger.info("Robot: " + serialPortName);
                    }
                }
                catch ( NoSuchPortException e )
                {
                    error("Serial port "+serialPortName+" could not be found");
                }
                catch ( PortInUseException e )
                {
                    error("Serial port "+serialPortName+" in use");
                }
                catch ( UnsupportedCommOperationException e )
                {
                    error("Serial port "+serialPortName+" could not be configured: " + e.getMessage());
                }
                catch ( IOException e )
                {
                    error("Serial port "+serialPortName+" could not opened for writing: " + e.getMessage());
                }
            }

            // Any setup failure clears all three fields. Every later command then fails in
            // transmitSingleBlock() with the recorded error instead of using a half-open port.
            if (in == null || out == null)
            {
                if ( serialPort != null )
                {
                    serialPort.close();
                }
                in  = null;
                out = null;
                serialPort = null;
            }
            else
            {
                // Registers 1..30 take start values from the keys defaultIntegerRegister1 to
                // defaultIntegerRegister30 when present; absent keys leave the controller's value
                // unchanged. This runs only on real hardware with an open port.
                for (int i = 1; i <= INTEGER_REGISTER_COUNT; ++i)
                {
                    String key = DEFAULT_INTEGER_REGISTER + i;
                    String text = config.peek(key);
                    if (text != null) {
                        try {
                            int value = Integer.parseInt(text);
                            try {
                                // A failed write is reported through error(), and the loop goes on
                                // with the next register.
                                setIntRegister(i, value);
                            } catch (Exception e) {
                                error("Failed to set integer register " + i + " to " + value);
                            }
                        } catch (Exception e) {
                            logger.error("Unable to parse " + key + " in " +
                                    ActorUtils.getConfiguration().getFile(), e);
                        }
                    }
                }

                // Always written, as 1 or 0, after the defaults, so it overrides any
                // defaultIntegerRegister7 value.
                int pinSensing = config.getBoolean(USE_PIN_SENSING, false)
                                      ? 1 : 0;
                try {
                    setIntRegister(PIN_SENSING_REGISTER, pinSensing);
                } catch (Exception e) {
                    error("Failed to set integer register " + PIN_SENSING_REGISTER +
                            " to " + pinSensing + " (for pin sensing)");
                }
            }
        }
    }

    /**
     * Stops (for simulated object) and closes a connected device.
     */
    public void close()
    {
        // Either field may be null: simDevice in hardware mode, serialPort in simulation or after
        // a failed open.
        if ( simDevice != null )
        {
            simDevice.stop();
        }

        if ( serialPort != null )
        {
            serialPort.close();
        }
    }

    /**
     * Return true if the robot successfully initialized
     * @return true for initialized
     */
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Get the current speed as a  percentage
     * @return the speed as a percentage
     */
    public int getSpeed()
    {
        if (!isInitialized())
        {
            // Returns -1 until initialize() succeeds, even though the speed is already read during
            // it.
            return -1;
        }

        return speed;
    }

    /**
     * Returns number of sample mount points
     */
    public int getMountPointCount()
    {
        return mountPointCount;
    }

    /**
     * Returns the position of the mounted sample, or null if not
     * sample is mounted.
     *
     * @param mountPoint the mount point to query
     */
    public Position getMountedSample(int mountPoint)
    {
        // mountPoint is not checked here. Values outside 0..getMountPointCount() - 1 throw
        // ArrayIndexOutOfBoundsException.
        return mountedPosition[mountPoint];
    }

    /**
     * Maintains a local record and the stored state configuration entry for
     * the pin which is mounted in the Actor. Fires a property change event
     * that identifies the position of the mounted pin.
     */
    public void setMountedSample(int mountPoint, Position position) throws HardwareException
    {
        // Acts only when the position changes, comparing null-safely. Repeated calls with the same
        // value neither fire an event nor write state.
        if (position == null ?
            mountedPosition[mountPoint] != null :
            !position.equals(mountedPosition[mountPoint]))
        {
            Position oldPosition = mountedPosition[mountPoint];
            mountedPosition[mountPoint] = position;
            // The event name has no index, while the state key appends one, e.g. "mountedSample0"
            // for mount point 0.
            firePropertyChange(MOUNTED_SAMPLE, oldPosition, position);

            if (position == null)
            {
                state.set(MOUNTED_SAMPLE + mountPoint, null);
            }
            else
            {
                state.set(MOUNTED_SAMPLE + mountPoint, position.toString());
            }
        }
    }

    /**
     * Updates the internal state of the Actor (i.e. ready, running, error, etc.).
     *
     * @throws HardwareException
     *             raised if an I/O error occurs.
     */
    public void updateStatus() throws HardwareException
    {
        try
        {
            transmitStatus(); // update the bit flags
        }
        catch (IOException e)
        {
            throw new HardwareException( "Error checking status: " + e.getMessage() );
        }

        // Once E-stop or the error bit is seen, errorLocked stays set even after the bits clear.
        // Only initialize() resets it.
        if ( eStop || error )
        {
            errorLocked = true;
            ready = false;
            throw new HardwareException("Robot", "Error or E-Stop bit set on robot");
        }
        else if ( errorLocked )
        {
            // if it has exited the error state, the robot is error locked until
            // the initialize() method is successfully called.
            ready = false;
        }
        else
        {
            // Ready only when no program is running, no zero return is in progress and jog mode is
            // off.
            ready = !(running || zeroReturning || jogMode);
        }
    }

    /**
     * Performs a robot reinitialization.
     * @exception HardwareException
     *                 upon an I/O error.
     */
    public void initialize() throws HardwareException
    {
        logger.info("Initializing the robot");
        enterEStopSection();
        
        // Holds whether the robot was already initialized before this call, so the "initialized"
        // event fires only on a false-to-true change.
        boolean wasInitialized = initialized;
        // initialized stays false if any step below throws.
        initialized = false;
        try {
            checkPanicSignal();
            
            // Cleared before the status read so a robot that has left the error state can become
            // ready again. If E-stop or error is still set, updateStatus() locks it again and
            // throws.
            errorLocked = false;
            updateStatus();
            
            if (!ready) {
                throw new HardwareException("Robot", "Not ready");
            }
            
            // if servo is not on we need to turn it on if possible.
            //
            if (!servoOn) {
                checkPanicSignal();
                toggleServo( true );
            }
    
            // zero return the robot
            checkPanicSignal();
            // The order is servo on, then zero return, then the wait program. The panic signal is
            // checked before each motion command.
            transmitSingleBlock( TOKEN_ZERO_RETURN );
            waitUntilReady(ZERO_RETURN_TIMEOUT);
            
            goToReadyPosition();
            
            initialized = true;
            if (!wasInitialized) {
                firePropertyChange("initialized", false, true);
            }
        } catch (HardwareException e) {
            logger.warn(e);
            throw new HardwareException("Robot", "Initialize failed: " + e.getMessage());
        } catch (IOException e) {
            logger.warn(e);
            throw new HardwareException("Robot", "Initialize failed: " + e.getMessage());
        } finally {
            exitEStopSection();
        }
    }
    
    public void toggleServo(boolean on) throws HardwareException 
    {
        try {
            transmitSingleBlock(on ? TOKEN_SERVO_ON : TOKEN_SERVO_OFF);  

            // Polls up to 10 times, each with a 15 ms sleep plus a status round trip. If the servo
            // never reaches the requested state, the method returns without an error.
            for (int i = 0; i < 10; ++i) {
                Thread.sleep(INIT_TIMEOUT); // give some time for servo to turn on/off
                updateStatus();
                if (servoOn == on) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            logger.warn(e);
            throw new HardwareException("Robot", "Toggle servo failed: " + e.getMessage());
        } catch (IOException e) {
            logger.warn(e);
            throw new HardwareException("Robot", "Toggle servo failed: " + e.getMessage());
        }
    }

    /**
     * Runs the program that moves the robot to its wait position.
     * Does not update the mounted flag.
     *
     * @exception HardwareException if a robot I/O or or state error occurs
     */
    public void goToReadyPosition() throws HardwareException
    {
        executeProgram("GOTOWAIT", null, READY_TIMEOUT);
    }

    /**
     * Runs the dismount program.
     *
     * @exception HardwareException if a robot I/O or or state error occurs
     */
    public void dismountSample(int mountPoint) throws HardwareException
    {
        verifyOkToDismount(mountPoint);

        setIntegerRegister(MOUNT_POINT_REGISTER, mountPoint);

        String program;
        Object[] params;

        // Special pins go back with their own STORE program and no parameters. Other pins are
        // identified through register 22 and the first parameter register.
        if (mountedPosition[mountPoint].isSpecialPin())
        {
            program = "STORE" + mountedPosition[mountPoint].getCode();
            params  = null;
        }
        else
        {
            Integer position = constructPositionParam(mountedPosition[mountPoint]);

            setIntegerRegister(MOUNTED_PIN_ID_REGISTER, position);

            program = (useSeparateSoak) ? "SKSTORE" : "STORE";
            params = new Object[] { position };
        }

        try
        {
            executeProgram(program, params, "Dismount", DISMOUNT_TIMEOUT);
        }
        catch (HardwareException e)
        {
            // if the pin was not detected and the controller still reports a
            // mounted pin id, the sample stays recorded as mounted.  any other
            // failure is rethrown.
            int errorCode = readIntegerRegister(ERROR_CODE_REGISTER); 
            if (errorCode == PIN_NOT_DETECTED_ERROR && readIntegerRegister(MOUNTED_PIN_ID_REGISTER) != 0)
            {
                logger.error("Dismount failed, sample not detected");
                return;
            }
            if (errorCode != PIN_NOT_DETECTED_ERROR)
            {
                throw e;
            }
        }

        // Reached after success, and after a pin-not-detected failure where the controller
        // reports no mounted pin. Other program failures propagate from dismountSample().
        setMountedSample(mountPoint, null);
    }

    /**
     * Runs the mount program
     *
     * @exception HardwareException if a robot I/O or or state error occurs
     */
    public void mountSample(int mountPoint, Position position) throws HardwareException
    {
        verifyOkToMount(mountPoint, position);

        String program;
        Object[] params;

        setIntegerRegister(MOUNT_POINT_REGISTER, mountPoint);

        if (position.isSpecialPin())
        {
            params  = null;

            if (mountedPosition[mountPoint] == null)
            {
                program = "LOAD" + position.getCode();
            }
            else
            {
                program = "STORE" + position.getCode();
            }
        }
        else
        {
            if (mountedPosition[mountPoint] == null)
            {
                // Loading into an empty mount point passes the new pin id as parameter 1 (register
                // I1).
                program = (useSeparateSoak) ? "SKLOAD" : "LOAD";
                params = new Object[] { constructPositionParam(position) };
            }
            else
            {
                Integer mountedPin = constructPositionParam(mountedPosition[mountPoint]);

                setIntegerRegister(MOUNTED_PIN_ID_REGISTER, mountedPin);

                // Exchange passes the mounted pin id as I1 and the new pin as I2. The mounted pin
                // id also goes to register 22.
                program = (useSeparateSoak) ? "SKEXCHNG" : "EXCHANGE";
                params = new Object[] { mountedPin, constructPositionParam(position) };
            }
        }

        try
        {
            executeProgram(program, params, "Mount", MOUNT_TIMEOUT);
        }
        catch (HardwareException e)
        {
            // a pin-not-detected failure leaves the new sample unmounted; the
            // previous sample is cleared only if the controller reports no mounted pin.
            int errorCode = readIntegerRegister(ERROR_CODE_REGISTER);
            // Only pin-not-detected is handled. The method then returns without throwing and
            // without recording the new sample.
            if (errorCode != PIN_NOT_DETECTED_ERROR)
            {
                throw e;
            }
            if (mountedPosition[mountPoint] != null)
            {
                // A zero in register 22 is taken as the controller holding no pin, so the old
                // sample record is dropped.
                if (readIntegerRegister(MOUNTED_PIN_ID_REGISTER) == 0)
                {
                    setMountedSample(mountPoint, null);
                }
                else
                {
                    logger.error("Mount failed, previous sample could not be dismounted");
                }
            }
            return;
        }

        // Recorded only after the program, its wait and its error code check have all succeeded.
        setMountedSample(mountPoint, position);
    }

    public void verifyOkToDismount(int mountPoint) throws HardwareException
    {
        verifyMountPoint(mountPoint);
        ensureReady();

        if (mountedPosition[mountPoint] == null)
        {
            throw new HardwareException("Robot", "Nothing to dismount");
        }
    }

    public void verifyOkToMount(int mountPoint, Position position) throws HardwareException
    {
        verifyMountPoint(mountPoint);
        ensureReady();

        if (mountedPosition[mountPoint] == null)
        {
            return;
        }

        // With something mounted, three cases are rejected: the same position, replacing a mounted
        // special pin, and a special pin replacing a sample. Only one ordinary sample replacing
        // another gets through.
        if (position.equals(mountedPosition[mountPoint]))
        {
            throw new HardwareException("Robot", position + " is already mounted");
        }
        else if (mountedPosition[mountPoint].isSpecialPin())
        {
            throw new HardwareException("Robot", mountedPosition[mountPoint] + " is mounted");
        }
        else if (position.isSpecialPin())
        {
            throw new HardwareException("Robot", "Cannot mount a special pin if a sample is mounted");
        }
    }

    public void verifyMountPoint(int mountPoint) throws HardwareException
    {
        // Valid mount points are 0 to mountPointCount - 1. With the default count of 1, only 0 is
        // valid.
        if (mountPoint < 0 || mountPoint >= mountPointCount)
        {
            throw new HardwareException("Invalid mount point " + mountPoint);
        }
    }

    /**
     * Runs the soak program -- delegates related operation to executeProgram()
     *
     * @exception HardwareException if a robot I/O or or state error occurs
     */
    public void soak() throws HardwareException
    {
        executeProgram("WT2SOAK", null, "Soak", SOAK_TIMEOUT);
    }

    /**
     * Stops the soak program
     *
     * @exception HardwareException if a robot I/O or or state error occurs
     */
    public void stopSoak() throws HardwareException
    {
        executeProgram("SOAK2WT", null, "StopSoak", READY_TIMEOUT);
    }

    /**
     * Clears the error code register and executes the dry program
     *
     * @exception HardwareException if a robot I/O or or state error occurs
     */
    public void dryGrabber() throws HardwareException
    {
        setIntegerRegister(ERROR_CODE_REGISTER, NO_ERROR);
        executeProgram("DRY", null, "Dry", DRY_TIMEOUT);
    }

    public void setDewarOpen(boolean requestOpen) throws HardwareException
    {
        String program = requestOpen ? "DEWOPEN" : "DEWCLOSE";
        executeProgram(program, null, program, READY_TIMEOUT);
    }

    public void executeProgram(String program, Object[] params, int timeout) throws HardwareException
    {
        executeProgram(program, params, program, timeout);
    }

    public void executeProgram(String program, Object[] params, String smartFailedName, int timeout) throws HardwareException
    {
        if (logger.isInfoEnabled())
        {
            StringBuffer sb = new StringBuffer("Robot: run ");
            sb.append(program);
            if (params != null)
            {
                sb.append('(');
                for (int i = 0; i < params.length; ++i)
                {
                    if (i != 0)
                    {
                        sb.append(", ");
                    }
                    sb.append(params[i].toString());
                }
                sb.append(')');
            }            
            logger.info(sb);
        }

        // A zero or negative timeout falls back to READY_TIMEOUT (10 s at full speed).
        if (timeout <= 0) {
            timeout = READY_TIMEOUT;
        }
        
        enterEStopSection();
        try
        {
            ensureReady();
            // Cleared before the run so checkErrorCode() only sees a code set by this program.
            setIntegerRegister(ERROR_CODE_REGISTER, NO_ERROR);

            if (params != null)
            {
                // Parameters must reach the registers before the run token is sent.
                setSpecialRegisters(params);
            }

            runProgram(program);
            // allow actor to catch up before assuming it is finished
            try { Thread.sleep(robotInstructionDelay); } catch (InterruptedException ignore) { }
            // robotInstructionDelay is not counted against the timeout, because the deadline
            // starts inside waitUntilReady().
            waitUntilReady(timeout);
            checkErrorCode();
        }
        catch (IOException e)
        {
            // Every failure is rethrown with smartFailedName as the prefix, e.g. "Mount failed:
            // Pin not detected". The original exception is only logged.
            logger.error(e);
            throw new HardwareException("Robot", smartFailedName + " failed: " + e.getMessage());
        }
        catch (HardwareException e)
        {
            logger.error(e);
            throw new HardwareException("Robot", smartFailedName + " failed: " + e.getMessage());
        }
        finally
        {
            exitEStopSection();
        }
    }

    /**
     * Runs the anneal program.
     *
     * @throws HardwareException
     *             on robot I/O or or state error.
     */
    public void anneal(int mountPoint) throws HardwareException
    {
        setIntegerRegister(MOUNT_POINT_REGISTER, mountPoint);
        executeProgram("ANNEAL", null, "Anneal", DRY_TIMEOUT);
    }

    public int readIntegerRegister(int register) throws HardwareException
    {
        try
        {
            return getIntRegister(register);
        }
        catch (IOException e)
        {
            throw new HardwareException("Robot", "Read integer register " + register + " failed: " + e.getMessage());
        }
    }

    public void setIntegerRegister(int register, int value) throws HardwareException
    {
        try
        {
            setIntRegister(register, value);
        }
        catch (IOException e)
        {
            throw new HardwareException("Robot", "Set integer register " + register + " failed: " + e.getMessage());
        }
    }

    /**
     * Called when a software emergency stop is signaled.
     */
    public void panicSignaled()
    {
        panicSignaled = true;
    }

    /**
     * Called when the software emergency stop is reset.
     */
    public void panicReset()
    {
        panicSignaled = false;
    }

    @Override
    public String toString() {
        return "Actor [" + statusString() + "]";
    }
    
    private void error(String inMessage)
    {
        logger.error("Robot: " + inMessage);
        setError(inMessage);
    }

    /**
     * Returns an adjusted timeout value, adjusted for the robot speed.
     * @param timeout seconds, unadjusted.
     * @return milliseconds, adjusted for the robot speed.
     */
    private int adjustTimeout(int timeout)
    {
        // Converts seconds at 100% speed into milliseconds at the current speed. Example: 60 s at
        // speed 50 gives 60 * 100 / 50 * 1000 = 120000 ms, and at speed 100 it gives 60000 ms.
        // Integer division truncates before the multiply, so 10 s at speed 30 gives 33000 ms.
        return timeout * 100 / (int)speed * 1000;
    }

    /**
     * Performs an abort hardware operation.
     */
    private void abort() throws HardwareException
    {
        try
        {
            stopProgram();
            // Locked after the stop, so the robot needs initialize() before the next command.
            errorLocked = true;
            error("Locked from an abort call (check physical robot and re-initialize to clear lock)");
        }
        catch (IOException e)
        {
            throw new HardwareException("Robot", "Abort/stop failed: " + e.getMessage());
        }
    }

    private void checkPanicSignal() throws HardwareException
    {
        if (panicSignaled)
        {
            // Stops the program only if the last status read showed it running. The exception is
            // thrown either way.
            if (running)
            {
                abort();
            }

            throw new HardwareException("Software Emergency Stop has been activated");
        }
    }

    /**
     * Updates the internal state before reporting the ready status.
     */
    private boolean isReady() throws HardwareException
    {
        updateStatus();
        return ready;
    }

    /**
     * Checks the panic signal and makes sure the robot is ready.
     *
     * @exception HardwareException
     *                 if the robot is not ready or upon robot I/O error.
     */
    private void ensureReady() throws HardwareException
    {
        checkPanicSignal();

        if (!isReady())
        {
            if (errorLocked)
            {
                throw new HardwareException("Robot is error locked, check physical robot and re-initialize to clear lock");
            }
            else
            {
                throw new HardwareException("Robot not ready [" + statusString() + "]");
            }
        }
    }

    /**
     * Checks to make sure the robot is ready.  If it is not then look for
     * some hope by waiting.
     *
     * @param timeout robot action timeout in seconds.
     *
     * @exception HardwareException
     *                 upon no hope or no robot I/O.
     */
    private void waitUntilReady(int timeout) throws HardwareException
    {
        // The deadline uses the speed from the last status read and is fixed before polling
        // starts, even if the speed changes during the wait.
        long deadline = System.currentTimeMillis() + adjustTimeout(timeout);
        checkPanicSignal();

        // Polls every 500 ms and checks the panic signal after each sleep. A panic therefore ends
        // the wait within about half a second plus a status round trip.
        while (!isReady())
        {
            if (System.currentTimeMillis() >= deadline)
            {
                throw new HardwareException("robot operation timed out");
            }

            try
            {
                Thread.sleep(500); // give robot a very short time to finish
            }
            catch (InterruptedException e)
            {
                throw new HardwareException("Robot", "Interrupted while waiting for asynchronous operation to complete");
            }

            checkPanicSignal();
        }
    }

    private void checkErrorCode() throws HardwareException
    {
        try
        {
            int i = getIntRegister(ERROR_CODE_REGISTER);
            switch (i)
            {
                // mountSample() and dismountSample() read the register again after this throws and
                // compare it against PIN_NOT_DETECTED_ERROR.
                case NO_ERROR:
                    // okay
                    break;
                case PIN_NOT_DETECTED_ERROR:
                    throw new HardwareException("Robot", "Pin not detected");
                case PIN_DETECTED_ERROR:
                    throw new HardwareException("Robot", "Pin detected");
                case 3:
                    throw new HardwareException("Robot", "Collet close");
                case 4:
                    throw new HardwareException("Robot", "Collet open");
                case 5:
                    throw new HardwareException("Robot", "Dewar open");
                case 6:
                    throw new HardwareException("Robot", "Scan failed");
                case 7:
                    throw new HardwareException("Robot", "Incorrect start position");
                case 8:
                    throw new HardwareException("Robot", "Unknown position");
                default:
                    throw new HardwareException("Robot", "undefined error code");
            }
        }
        catch (IOException e)
        {
            throw new HardwareException("Robot", "Unable to read error register: " + e.getMessage());
        }
    }

    /**
     * Transmits a request for Actor status and stores the status bits and the
     * speed in the corresponding fields.
     *
     * @exception IOException on communication error with robot.
     */
    private final void transmitStatus()
        throws IOException, HardwareException
    {
        byte[] result = transmitSingleBlock(TOKEN_STATUS);
        assert result != null;

        // Status bits by byte: byte 12 holds E-stop (8) and servo (4); byte 13 holds error (8),
        // running (4) and pause (1); byte 14 holds jog (1); byte 15 holds external control (8),
        // zero return (4) and zero returning (2). SimulatedActor.status() must keep the same
        // layout.
        int x = result[12];
        eStop = (x & 8) != 0;
        servoOn = (x & 4) != 0;

        x = result[13];
        error = (x & 8) != 0;
        running = (x & 4) != 0;
        pauseMode = (x & 1) != 0;

        x = result[14];
        jogMode = (x & 1) != 0;

        x = result[15];
        externControlMode = (x & 8) != 0;
        zeroReturn = (x & 4) != 0;
        zeroReturning = (x & 2) != 0;

        // bytes 17 and 18 hold the speed percentage as two ASCII hex digits
        String spd = new String(result, 17, 2);
        byte oldspeed = speed;
        // Parsed as hex, so "32" gives 50 and "64" gives 100. Byte.parseByte throws
        // NumberFormatException above "7F", so the reported speed must stay at or below 127.
        speed = Byte.parseByte(spd, 16);
        firePropertyChange("speed", oldspeed, speed);
    }

    private String statusString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Speed=");
        sb.append(speed);
        sb.append('%');
        sb.append(" Init=");
        sb.append(initialized);
        sb.append(" Running=");
        sb.append(running);
        sb.append(" Servo=");
        sb.append(servoOn);
        sb.append(" ZeroReturn=");
        sb.append(zeroReturn);
        sb.append(" ZeroReturning=");
        sb.append(zeroReturning);
        sb.append(" JogMode=");
        sb.append(jogMode);
        sb.append(" Error=");
        sb.append(error);
        sb.append(" EStop=");
        sb.append(eStop);

        return sb.toString();
    }

    /**
     * Sets the special registers for the float registers, the integer registers,
     * and the bit registers.
     *
     * @param array an array containing the values for the registers
     *
     * @exception IOException
     *                 on IO error.
     * @exception HardwareException
     *                 upon an Actor error.
     * @exception IllegalArgumentException
     *                 if an array element is not an Integer, Float or Boolean.
     */
    private final void setSpecialRegisters(Object[] array)
        throws IOException, HardwareException
    {
        StringBuffer params = new StringBuffer();
        boolean separatorNeeded = false;

        // array index i is written to register number i + 1
        for (int i = 0; i < array.length; i++)
        {
            // Null entries are skipped but still use up their index, so {null, 5} writes only
            // "@I2=5". {205, 307} gives "@I1=205,@I2=307".
            if (array[i] != null)
            {
                if ( separatorNeeded )
                {
                    params.append(',');
                }

                if (array[i] instanceof Integer)
                {
                    // Index limits per type: 0..29 for Integer, 0..19 for Float and 0..159 for
                    // Boolean. The unchecked IndexOutOfBoundsException thrown here is not caught
                    // by the HardwareException handlers.
                    if ( i >= INTEGER_REGISTER_COUNT ) throw new IndexOutOfBoundsException("There are only " + INTEGER_REGISTER_COUNT + " integer registers");

                    params.append('@');
                    params.append('I');
                    params.append(i + 1);
                    params.append('=');
                    params.append(array[i]);
                }
                else if (array[i] instanceof Float)
                {
                    if ( i >= 20 )  throw new IndexOutOfBoundsException("There are only 20 float registers");

                    params.append('@');
                    params.append('F');
                    params.append(i + 1);
                    params.append('=');
                    params.append(array[i]);
                }
                else if (array[i] instanceof Boolean)
                {
                    if ( i >= 160 ) throw new IndexOutOfBoundsException("There are only 160 bit registers");

                    params.append('@');
                    params.append('B');
                    params.append(i + 1);
                    params.append((array[i].equals(Boolean.TRUE)) ? "=1" : "=0");
                }
                else
                {
                    throw new IllegalArgumentException(
                        "values array can only contain Integers, Floats or Booleans");
                }
                separatorNeeded = true;
            }
        }

        // An array holding only nulls sends an empty string.
        transmitSingleBlock(TOKEN_SET_SPECIAL_REGISTER, params.toString());
    }

    private final int getIntRegister(int register)
        throws IOException, HardwareException
    {
        // Valid registers are 1..30. Anything else throws the unchecked IndexOutOfBoundsException
        // before any I/O.
        if ( register <= 0 || register > INTEGER_REGISTER_COUNT ) throw new IndexOutOfBoundsException("There are only " + INTEGER_REGISTER_COUNT + " integer registers");

        byte[] response = 
            transmitSingleBlock(TOKEN_GET_SPECIAL_REGISTER, "@I" + register);
        
        String val = new String(response);
        // Takes the digits after the last '=', so a reply "@I20=1" gives 1. The simulator replies
        // with EOT followed by "=0", so simulated registers always read 0.
        return Integer.parseInt(val.substring(val.lastIndexOf('=') + 1));
    }

    /**
     * sets the integer special register
     *
     * @param register the integer register
     * @param value
     * @exception IOException upon an I/O error.
     * @exception HardwareException upon an Actor error.
     */
    private final void setIntRegister(int register, int value)
        throws IOException, HardwareException
    {
        if (register <= 0 || register > INTEGER_REGISTER_COUNT)
        {
            throw new IndexOutOfBoundsException("There are only " + INTEGER_REGISTER_COUNT + " integer registers");
        }

        transmitSingleBlock(TOKEN_SET_SPECIAL_REGISTER, "@I" + register + '=' + value);
    }

    /**
     * tells the Actor to run the specified program
     *
     * @param program the program name
     * @exception HardwareException for I/O error
     */
    private final void runProgram(String program)
        throws HardwareException
    {
        try
        {
            transmitSingleBlock(TOKEN_RUN_PROGRAM, program);
        }
        catch ( IOException e )
        {
            throw new HardwareException( "Robot", e.getMessage() );
        }
    }

    /**
     * Emerg/Abort stop.
     *
     * @exception IOException
     *                 on IO error.
     * @exception HardwareException
     *                 upon Actor error.
     */
    private final void stopProgram() throws IOException, HardwareException
    {
        transmitSingleBlock(TOKEN_STOP_PROGRAM);
    }

    private final byte[] transmitSingleBlock(int token) throws IOException, HardwareException
    {
        return transmitSingleBlock(token, "");
    }

    /**
     * Transmits a single request/response block.
     *
     * @exception IOException
     *                 on IO error.
     * @exception HardwareException
     *                 upon an Actor error.
     */
    private final byte[] transmitSingleBlock(int token, String data)
        throws IOException, HardwareException
    {
        if (out == null || in == null)
        {
            throw new HardwareException( "Robot", getLastError() );
        }

        // Handshake order: send ENQ, expect EOT, send the block, expect ACK then ENQ, answer EOT,
        // then read the reply block. Any byte out of place throws, so no step can be reordered or
        // skipped.
        int b;

        // send enquiry
        out.write(ENQ);

        // wait for end of transmission
        while ((b = in.read()) == ENQ)
        {
            // ENQ bytes read back are skipped with a 100 ms pause each. The loop ends on the first
            // other byte, or on -1 when the read timeout expires.
            try { Thread.sleep(100); } catch (InterruptedException ignore) { }
        }

        // robot timed out...
        if (b == -1)
        {
            // returned nothing, probably timed out,
            // try again but this time abort if timeout.
            out.write(ENQ);
            // There is only one retry. With the 20000 ms receive timeout on the serial port, a
            // silent controller takes about 40 seconds to reach the timeout exception below.
            b = in.read();
        }

        if (b != EOT)
        {
            if (b == -1 )
            {
                throw new HardwareException( "Robot", "Timed out waiting for response from Actor controller" );
            }
            else
            {
                throw new HardwareException("Robot", "Actor controller not ready (response is " + Integer.toHexString(b) + ")");
            }
        }

        byte[] block = constructBlockMessage(token, data);

        out.write(block);

        // wait for ACK
        if ((b = in.read()) != ACK)
        {
            throw new HardwareException("Robot", "Actor controller failed to send ACK");
        }

        // wait for ENQ, then answer with EOT
        if ((b = in.read()) != ENQ)
        {
            throw new HardwareException("Robot", "Actor controller failed to send ENQ");
        }

        // reply with EOT to signify ready to receive
        out.write(EOT);

        // receive a block of data packet
        return receiveBlock();
    }

    private byte[] receiveBlock() throws IOException, HardwareException
    {
        // first get transmission length
        int blockLength = in.read();
        // The first byte gives the block length (0..255). The two bytes after the block are a
        // checksum over the block bytes only, not the length byte.
        byte [] block = new byte [blockLength];

        // receive block of data
        int cnt = 0;
        while (cnt < blockLength)
        {
            block[cnt ++] = (byte)in.read();
        }

        // next two bytes are checksum
        int checksum = (in.read() << 8) + in.read();

        // if received data not correct...
        if ( checksum != calcChecksum(block, 0, blockLength))
        {
            // NAK rejects the block and ACK below accepts it. On the checksum path exactly one of
            // them is sent.
            out.write(NAK);
            throw new HardwareException("Robot", "Actor controller checksum failed");
        }

        // success
        out.write(ACK);
        return block;
    }

    private final Integer constructPositionParam(Position position)
    {
        // The pin id is magnitude * 100 + position, so magnitude 3 and position 7 give 307. The
        // form assumes getPos() stays below 100.
        return new Integer(position.getMag() * 100 + position.getPos());
    }

    private static String bufferToString(byte[]  buf)
    {
        return bufferToString(buf, 0, buf.length);
    }

    private static String bufferToString(byte[] array, int start, int len)
    {
        StringBuffer sb = new StringBuffer(len * 3);

        for (int i = start; i < start + len; i++)
        {
            int val = ((int) array[i]) & 0xFF;
            if (val < 0x10)
            {
                sb.append('0');
            }
            sb.append(Integer.toHexString(val).toUpperCase());
            sb.append(' ');
        }

        return sb.toString();
    }

    /**
     * Builds a request block: a length byte, a fixed header with the token
     * and message number, the optional data and a two byte checksum.
     *
     * @param data the data to be sent
     * @return a properly formatted block representing the data
     */
    private static byte[] constructBlockMessage(int token, String data)
    {
        // data section is one marker byte, one length byte and the data itself
        int len = (data.length() == 0) ? 0 : data.length() + 2;

        // for transmission need another 1 byte for length field and 2 bytes for checksum
        int blockLength = len + 11 + 2;

        // length covered by the length byte and the checksum
        int dataLength = len + 10;

        // Example for data "@I5=1" (5 characters): len 7, blockLength 20, dataLength 17. The
        // header fills bytes 1..10, the marker, length and data fill 11..17, and the checksum goes
        // into 18 and 19. With empty data the block is 13 bytes, with the checksum in 11 and 12.
        byte[] result = new byte[blockLength];

        // The length byte holds dataLength only up to 255, which limits data to 243 characters.
        result[0] = (byte) dataLength;

        result[1] = (byte) 0x80;
        result[2] = 0;
        result[3] = (byte) 0xC0;
        // The token is sent as token * 2 - 1, so 44 becomes 87. Tokens must stay at or below 128
        // for the result to fit one unsigned byte.
        result[4] = (byte) (token * 2 - 1);

        result[5] = (byte) 0x80;

        result[6] = 1;

        // message number, big-endian in bytes 7..10
        int cnt = messageNumber ++;
        // messageNumber is static and shared by all instances. It is seeded from the clock,
        // incremented once per block, and wraps on int overflow.
        for (int i = 0; i < 4; i ++)
        {
            result[10 - i] = (byte) cnt;
            cnt >>= 8;
        }

        int end = 11;
        if ( len > 0 )
        {
            result [end ++] = 0x21;
            result [end ++] = (byte)data.length();
            // Copies data.length() bytes of getBytes(), so data is expected to hold one byte per
            // character, as the register and program strings passed here do.
            System.arraycopy(data.getBytes(), 0, result, end, data.length());
            end += data.length();
        }

        // calculate sum total
        int calcSum = calcChecksum(result, 1, dataLength);

        // set checksum
        result[end ++] = (byte) (calcSum >> 8);
        result[end ++] = (byte) calcSum;
        return result;
    }

    private static int calcChecksum(byte[] block, int start, int len)
    {
        int cs = 0;
        for (int i = start; i < start + len; i++)
        {
            // Bytes are summed as unsigned values. A block holds at most 255 bytes, so the sum is
            // at most 255 * 255 = 65025 and fits the two checksum bytes.
            cs += ((int) block[i]) & 0xFF;
        }

        return cs;
    }

    private void enterEStopSection()
    {
    }

    private void exitEStopSection()
    {
    }

    private class SimulatedActor extends SimulatedDevice
    {

        private boolean statusPending = false;
        private boolean registerPending = false;
        /**
         * A countdown rather than a flag; processMessage() decrements it.
         */
        private int running = 0;
        private boolean externControlMode = false;
        private boolean servoOn = false;
        private boolean zeroReturn = false;
        private boolean zeroReturning = false;
        private boolean jogMode = false;
        private boolean pauseMode = false;

        private Random random = new Random();

        /**
         * Random speed from 1 to 100, so simulated timeouts vary between runs.
         */
        private int speed = random.nextInt(100) + 1;

        private SimulatedActor()
        {
            super(256);
        }

        protected void processMessage(byte[] buffer) throws InterruptedException
        {
            // Single bytes are handshake control. An EOT releases the pending reply, chosen by the
            // last request token.
            if (buffer.length == 1)
            {
                if (buffer[0] == EOT)
                {
                    if (statusPending)
                    {
                        statusPending = false;
                        postMessageBlock(status());
                        if (running > 0)
                        {
                            // running counts down once per status reply. After a RUN token the
                            // first status reports running and the next reports idle, so
                            // waitUntilReady() finishes after one 500 ms pause.
                            running--;
                        }
                    }
                    else if (registerPending)
                    {
                        registerPending = false;
                        byte[] resp = new byte[buffer.length + 2];
                        System.arraycopy(buffer, 0, resp, 0, buffer.length);
                        resp[buffer.length] = '=';
                        resp[buffer.length + 1] = '0';
                        postMessageBlock(resp);
                    }
                    else
                    {
                        postMessageBlock(genericResponse());
                    }
                }
                else if (buffer[0] == ENQ)
                {
                    // Answers an ENQ with EOT so the host goes on to send its block.
                    postMessage(new byte[] { EOT });
                }
            }
            else
            {
                // The checksum covers bytes 1..dataLength, as constructBlockMessage() builds it. A
                // mismatch is only traced, and the request is still handled.
                int dataLength = buffer[0] & 0xFF;

                // try to calculate checksum and compare against actual
                int calcSum = calcChecksum(buffer, 1, dataLength);
                int checkSum = ((buffer[dataLength + 1] & 0xFF) << 8) + (buffer[dataLength + 2] & 0xFF);
                if (calcSum != checkSum)
                {
                    trace("checksum does not add up!");
                }

                // in this case try to parse out the command
                int command = (buffer[4] & 0xFF);
                // Inverts the token * 2 - 1 encoding of constructBlockMessage(). Token 121 is sent
                // as 241, and (241 + 1) / 2 gives 121 again.
                command = (command + 1) / 2;

                // ACK...
                postMessage(new byte[] { ACK });
                // ...followed by ENQ
                postMessage(new byte[] { ENQ });

                // Tokens other than these get the ACK and ENQ but change no state. Their reply is
                // the generic block.
                if (command == TOKEN_STATUS)
                {
                    statusPending = true;
                }
                else if (command == TOKEN_GET_SPECIAL_REGISTER)
                {
                    registerPending = true;
                }
                else if (command == TOKEN_RUN_PROGRAM)
                {
                    running = 1;
                }
                else if (command == TOKEN_SERVO_ON)
                {
                    servoOn = true;
                }
                else if (command == TOKEN_SERVO_OFF)
                {
                    servoOn = false;
                }
                    // every other command gets an ACK + ENQ back
            }
        }

        protected int findMessageEnd(byte[] buffer, int length)
        {
            int lastByteUsed = -1;
            if (length == 1)
            {
                if (
                    buffer[0] == ENQ ||
                    buffer[0] == EOT ||
                    buffer[0] == ACK ||
                    buffer[0] == NAK)
                {
                    // A lone control byte is a complete message.
                    lastByteUsed = 1;
                }
            }
            else if (length > 1)
            {
                // A block is complete when its size equals the length byte plus 1 for that byte
                // and 2 for the checksum, so length byte 17 gives 20 bytes. -1 means wait for
                // more.
                int msgLen = (((int) buffer[0]) & 0xFF) + 1 + 2;
                if (length == msgLen)
                {
                    lastByteUsed = length;
                }
            }

            return lastByteUsed;
        }

        private byte[] status()
        {
            // 19 bytes so that bytes 17 and 18 exist for the speed digits. The E-stop and error
            // bits are never set, so the simulator never error-locks through a status read.
            byte[] answer = new byte[19];
            for (int i = 0; i < answer.length; i++)
            {
                answer[i] = 0x00;
            }

            if (externControlMode)
            {
                answer[15] |= 0x08;
            }

            if (servoOn)
            {
                answer[12] |= 0x04;
            }

            if (zeroReturn)
            {
                answer[15] |= 0x04;
            }

            if (zeroReturning)
            {
                answer[15] |= 0x02;
            }

            if (running > 0)
            {
                answer[13] |= 0x04;
            }

            if (jogMode)
            {
                answer[14] |= 0x01;
            }

            if (pauseMode)
            {
                answer[13] |= 0x01;
            }

            // encode speed as two hex digits
            String ret = Integer.toHexString(speed);
            // speed stays within 1..100, so the hex string has one or two digits: 5 gives "05" and
            // 100 gives "64".
            if (ret.length() == 2)
            {
                answer[17] = (byte) ret.charAt(0);
                answer[18] = (byte) ret.charAt(1);
            }
            else if (ret.length() == 1)
            {
                answer[17] = (byte) '0';
                answer[18] = (byte) ret.charAt(0);
            }
            else
            {
                assert false;
            }

            return answer;
        }

        private byte[] genericResponse()
        {
            // The 13-byte empty request block becomes the payload. receiveBlock() checks only its
            // framing and checksum.
            return constructBlockMessage(0, "");
        }

        private void postMessageBlock(byte[] block)
        {
            // Frames the block as receiveBlock() reads it: a length byte, the block, then a
            // checksum over the block alone.
            int dataLength = block.length;
            int calcSum = calcChecksum(block, 0, dataLength);

            byte[] bytes = new byte[block.length + 3];
            bytes[0] = (byte) dataLength;

            System.arraycopy(block, 0, bytes, 1, dataLength);
            bytes[dataLength + 1] = (byte) (calcSum >> 8);
            bytes[dataLength + 2] = (byte) calcSum;
            super.postMessage(bytes);
        }
    }
}

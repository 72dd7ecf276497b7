package rentarel.ssi.hardware.camera;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.camera.CameraMan;
import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;
import rentarel.ssi.core.util.Configuration;

/**
 * Creates a client to the CameraMan software.
 * 
 * 
 */
public class CameraManClientModule extends Module {

	// TCL command name and default ports
	protected static final String CAMERA_COMMAND = "Camera";
	/**
	 * These defaults apply when the configuration lacks the key. 10000 matches the config screen's
	 * default port.
	 */
	protected static final int DEFAULT_CAMERA_MAN_PORT = 10000;
	protected static final int DEFAULT_ROBOT_PORT = 10100;
	// System configuration parameters
	protected static final String CAMERA_MAN_VERSION = "CameraManVersion";
	protected static final String SERVER_ADDRESS = "CameraManAddress";
	protected static final String SERVER_PORT = "CameraManPort";
	protected static final String ROBOT_PORT ="CameraManRobotPort";
	protected static final String BITMAP_PATH = "bitmapPath";
	protected static final String ZOOM_ENABLED = "zoomEnabled";
	protected static final String CAMERA_COUNT = "cameraCount";
	protected static final String CAMERA_MAN_FILE_PATH = "cameraManFilePath";

	/**
	 * Flag indicating if this CameraMan client should listen for Panic Events.
	 */
	private final boolean listenForPanic;

	/** Version of CameraMan software */
	private int version;

	/** Number of cameras (either one or two) */
	private int cameraCount;

	/** Parameter used by the base CameraMan software. */
	private String cameraManFilePath;

	/** Path and filename of the bitmap containing input camera features. */
	private String bitmapPath;

	/** True when the system has Zoom hardware installed. */
	private boolean zoomEnabled;

	/** Port CameraMan is listening on */
	private int port;
	
	/** Port the robot server is listening on */
	private int robotPort;

	/** Network address */
	private InetAddress addr;

	/** True if the simulation is being run. */
	private boolean simulated;

	/** Plugin directory of this module */
	private File pluginPath = null;

	private final Logger logger = Logger
			.getLogger(CameraManClientModule.class);

	private CameraManThread cameraManThread = null;
	private CameraManClient cameraManClient = null;
	private CameraManClient robotClient = null;
	private CameraManImpl cameraManInstance = null;
	private RobotImpl robotInstance = null;
	private StageImpl stageInstance = null;

	public CameraManClientModule() {
		// The no-argument form registers the camera and robot clients for panic events.
		this(true);
	}

	public CameraManClientModule(final boolean listenForPanic) {
		this.listenForPanic = listenForPanic;
	}

	@Override
	public void load(final ModuleContext ctx) {
		super.load(ctx);

		// Handle command line arguments
		CommandLineOptions options = new CommandLineOptions();
		options.addSwitch("-simcamera",
				"Sets the camera system to simulation mode");
		try {
			// An unparsable command line aborts loading with ModuleLoadException.
			simulated = options.parse(ctx.getCommandLine()).isSwitched(
					"-simcamera");
		} catch (CommandLineException e) {
			throw new ModuleLoadException(getClass(), e);
		} // end catch

		// Display the simulation mode if it was selected
		if (simulated) {
			Status.dispatchMessage("CameraMan: simulation mode");
		} // end if

		// Configure the parameters used to create a CameraManClient
		// object
		Configuration config = ActorUtils.getConfiguration();
		// A version of 2 or more enables both the robot and the stage.
		version = config.getInt(CAMERA_MAN_VERSION, 1);
		cameraCount = config.getInt(CAMERA_COUNT, 1);
		
		// Double every backslash in the path
		cameraManFilePath = config.get(CAMERA_MAN_FILE_PATH, "camera.bmp");
		// The regex matches one backslash and the replacement emits two. For example, C:\cam\a.bmp
		// becomes C:\\cam\\a.bmp.
		cameraManFilePath = cameraManFilePath.replaceAll("\\\\", "\\\\\\\\");
		
		bitmapPath = config.get(BITMAP_PATH, "camera.bmp");
		zoomEnabled = config.getBoolean(ZOOM_ENABLED, false);
		
		port = config.getInt(SERVER_PORT, DEFAULT_CAMERA_MAN_PORT);
		robotPort = config.getInt(ROBOT_PORT, DEFAULT_ROBOT_PORT);

		String sAddr = config.get(SERVER_ADDRESS, "localhost");
		InetAddress netAddr = null;
		try {
			// If resolution fails, addr stays null and loading still completes. In simulation mode
			// no address message is shown.
			netAddr = InetAddress.getByName(sAddr);
			if (!simulated) {
				Status.dispatchMessage("CameraMan: " + netAddr.toString()
						+ " (port " + port + ")");
			} // end if
		} catch (UnknownHostException e) {
			if (!simulated) {
				Status
						.dispatchMessage("CameraMan: unknown host (Please check hardware configuration)");
			} // end if
		} // end catch
		addr = netAddr;

		// Remember the plugin directory
		pluginPath = ctx.getPluginDirectory();

	} // end load()

	@Override
	public void unload(final ModuleContext ctx) {
		// Stop the CameraMan thread
		if (cameraManThread != null) {
			// Only the thread is stopped here; the clients and instances are left as they are.
			cameraManThread.stop();
		} // end if

		// Delete the TCL camera command
		TclThread.getDefaultInstance().deleteCommand(CAMERA_COMMAND);

		super.unload(ctx);
	} // end unload()

	/**
	 * Loads a Camera command that delegates all of its commands to the
	 * CameraMan thread
	 */
	public void loadCameraManCommand() {
		// The first call creates and starts the thread, and through it the CameraMan instance.
		TclThread.getDefaultInstance().createCommand(CAMERA_COMMAND,
				new CameraManCommand(this, getCameraManThread()));
	} // end loadCameraManCommand()

	/**
	 * Indicates if this system support a robot
	 * 
	 * @return True if this server has a robot
	 */
	public boolean isRobotSupported() {
		return version >= 2;
	} // end isRobotSupported()

	/**
	 * Indicates if this system support a stage
	 * 
	 * @return True if this server has a stage
	 */
	public boolean isStageSupported() {
		return version >= 2;
	} // end isStageSupported()

	/**
	 * Indicates if the system uses one camera or two.
	 * 
	 * @return 1 if the system is using one camera. 2 if it is using two.
	 */
	public int getCameraCount() {
		return cameraCount;
	} // end getCameraCount()

	public String getCameraManFilePath() {
		return cameraManFilePath;
	} // end getCameraManFilePath()

	public String getBitmapPath() {
		return bitmapPath;
	} // end getBitmapPath()

	/**
	 * Indicates if a scalable zoom is enabled.
	 * 
	 * @return True if the zoom is enabled.
	 */
	public boolean isZoomEnabled() {
		return zoomEnabled;
	} // end isZoomEnabled()

	/**
	 * Returns the port number
	 * 
	 * @return The port CameraMan is listening on
	 */
	public int getPort() {
		return port;
	} // end getPort()

	/**
	 * Gets the network address of the server
	 */
	public InetAddress getInetAddress() {
		return addr;
	} // end getInetAddress()

	/**
	 * Indicates if the system is using the simulator or not.
	 * 
	 * @return True if the system is being simulated.
	 */
	public boolean isSimulated() {
		return simulated;
	} // end isSimulated()

	public File getPluginPath() {
		return pluginPath;
	} // end getPluginPath()

	/**
	 * Gets or creates the CameraManThread used to execute CameraMan commands
	 * 
	 * @return The started CameraManThread
	 */
	CameraManThread getCameraManThread() {
		if (cameraManThread == null) {
			// Building the thread creates the CameraMan instance first if it does not exist.
			cameraManThread = new CameraManThread(getCameraManInstance());
			cameraManThread.start();
		} // end if
		return cameraManThread;
	} // end getCameraManThread()

	/**
	 * Gets or creates the CameraManClient
	 * 
	 * @return The sockets used to communicate with CameraMan
	 */
	CameraManClient getCameraManClient() {
		if (cameraManClient == null) {
			cameraManClient = new CameraManClient(CameraManClient.CAMERA_MAN_CLIENT, addr, port,
					listenForPanic);
			// The client is started before HelloServer, which waits for a reply. A failed
			// HelloServer is only logged, so the client is returned anyway.
			cameraManClient.start();
			cameraManClient.sendHelloServer();
		} // end if
		return cameraManClient;
	} // end getCameraManClient()
	
	public CameraManClient getRobotClient() {
		// This returns null when the version is below 2.
		if (robotClient == null && isRobotSupported()) {
			// It shares the camera address, connects on robotPort and follows the same panic
			// setting.
			robotClient = new CameraManClient(CameraManClient.ROBOT_CLIENT, addr, robotPort, listenForPanic);
			robotClient.start();
		}
		return robotClient;
	}

	/**
	 * Creates and returns the CameraMan instance.
	 * 
	 * @return The CameraMan instance
	 */
	public CameraMan getCameraManInstance() {
		if (cameraManInstance == null) {
			// The stage is created here for version 2 or above, so that a manual center can
			// report the stage position; below version 2 it is null.
			cameraManInstance = new CameraManImpl(this, (StageImpl) getStageInstance());
		} // end if
		return cameraManInstance;
	} // end getCameraManInstance()

	public RobotImpl getRobotInstance() {

		if (robotInstance == null && isRobotSupported()) {
			// Creating the robot also creates and starts the robot client.
			robotInstance = new RobotImpl(getRobotClient());
		} // end if
		return robotInstance;
	} // end getRobotInstance()

	public Stage getStageInstance() {
		if (stageInstance == null && isStageSupported()) {
			// This is created only on first request and only for version 2 or above; otherwise
			// null is returned.
			stageInstance = new StageImpl(this);
		} // end if
		return stageInstance;
	} // end getStageInstance()

} // end class CameraManClientModule

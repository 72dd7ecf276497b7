package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.camera.CameraManFactory;
import rentarel.ssi.actor.gonio.Gonio;
import rentarel.ssi.actor.gonio.GonioFactory;
import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.actor.robot.Robot;
import rentarel.ssi.actor.robot.RobotFactory;
import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.actor.stage.StageFactory;
import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.step.DialogAction;
import rentarel.ssi.core.swing.JViewDialog;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.CommandLine;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.grip.action.InitializeAction;
import rentarel.ssi.grip.action.LoadDewarAction;
import rentarel.ssi.hardware.DefaultCameraManFactory;
import rentarel.ssi.hardware.DefaultGonioFactory;
import rentarel.ssi.hardware.DefaultRobotFactory;
import rentarel.ssi.hardware.DefaultStageFactory;
import rentarel.ssi.hardware.TranslocateCommand;
import rentarel.ssi.hardware.camera.CameraManClientModule;
import rentarel.ssi.robot.LocalRobotProxy;
import rentarel.ssi.robot.RemoteRobotProxy;
import rentarel.ssi.robot.RobotDataClient;
import rentarel.ssi.robot.RobotProxy;
import rentarel.ssi.robot.dewar.DewarProxy;
import rentarel.ssi.robot.dewar.LocalDewarProxy;
import rentarel.ssi.robot.dewar.RemoteDewarProxy;

/**
* Module code for GRIP distribution.
*/
public class GripModule extends Module implements Visual 
{
	private static final String APPLICATION_NAME = "JGrip";
	private static final String VERSION_STRING = "1.0";
	
	/**
	 * Evaluates to "JGrip 1.0".
	 */
	public static final String APPLICATION_LONG_NAME = APPLICATION_NAME + " " + VERSION_STRING;

	private static final String ABOUT_TEXT =
		"<html>" + APPLICATION_LONG_NAME + "<br><br>" +
		"Copyright \u00ef\u00bf\u00bd 2003 Example Instruments, Inc.";

	private static final int PORT_NUMBER = 7907;

	/**
	* Maximum number of instruments this application can support.
	*/
	public static final int MAX_INSTRUMENTS = 1;

	/**
	* Maximum number of clients which can simultaneously connect to an instrument.
	*/
	public static final int MAX_CLIENTS = 1;

	//
	// GUI constants
	//

	public static final ImageIcon BIG_ICON =
		loadIcon("/images/grip.gif");
		
	public static final ImageIcon SMALL_ICON =
		loadIcon("/images/grip_small.gif");

	public static final ImageIcon CRYSTAL_VIEW_ICON = 
		loadIcon("/images/loop.gif");
		
	public static final ImageIcon STATE_DISPLAY_ICON = 
		loadIcon("/images/statedisplay.gif");
		
	public static final ImageIcon ROBOT_CONTROL_ICON = 
		loadIcon("/images/Robot16.gif");

	public static final ImageIcon ROBOT_CONTROL_ADVANCED_ICON = 
		loadIcon("/images/RobotAdvanced16.gif");

	/**
	* Name of automatically generated build step which moves crystal to a new location.
	*/
	public static final String TRANSLOCATE_COMMAND = "Translocate";

	/**
	* Name of automatically generated build step which controls camera.
	*/
	public static final String CAMERA_COMMAND = "Camera";

	//
	// Step and builder names
	//

	/**
	* Name given a new step which mounts crystal.
	*/
	public static final String MOUNT_STEP = "Mount...";

	/**
	* Name given a new step which centers a crystal.
	*/
	public static final String CENTER_STEP = "Center...";

	/**
	* Name given a new step which dismounts crystal.
	*/
	public static final String DISMOUNT_STEP = "Dismount...";

	/**
	* Path of menu item where GRIP-related build steps are stored.
	*/
	public static final String STEPS_MENU_PATH = "/Instrument.grip";

	/**
	* Menu path of the centering calibration action.
	*/
	private static final String CAMERA_MENU_PATH = "/Instrument.section4";
	
	//
	// User Preference keys
	//
	
	/**
	* Automatically initialize when program starts?
	*/
	public static final String AUTO_INITIALIZE = "autoInitialize";
	
	/**
	* If sample is previously mounted, remind the user when the program starts?
	*/
	public static final String REMIND_ON_MOUNTED = "remindOnMounted";

	/**
	* Configuration key: use console-based robot control?
	*/
	public static final String USE_ROBOT_CONTROL = "useRobotControl";

	/**
	* Configuration key: robot mount point.
	*/
	public static final String ROBOT_MOUNT_POINT = "mountPoint";
	

	//
	// Model stuff
	//

	/**
	* Camera display module.
	*/
	private CameraManClientModule cmModule = null;

	/**
	* Default TCL thread used to implement commands used in GRIP application.
	*/
	private TclThread tclThread;

	/**
	 * Per-user preferences node derived from this class's package; both preference getters below
	 * default to true when the key is absent.
	 */
	protected final Preferences prefs = Preferences.userNodeForPackage(GripModule.class);

	/**
	 * Logger for this Module.
	 */
	private final Logger logger = Logger.getLogger (GripModule.class);
	
	/**
	* Simplifies access to and maintains central state of the instrument.
	*/
	protected Instrument inst;

	// Client for console-based robot control
	protected TclDataClient robotControlClient = null;

	//
	// GUI stuff
	//
	
	/** Used to initialize other components. */
	private JInitializeView initView;
	
	/** Used to mount a sample. */
	private JMountView mountView;
	
	/** Used to center a sample. */
	private JCenterView centerView;
	
	/** Used to remove a sample. */
	private JDismountView dismountView;

	/**
	* Crystal views, one per camera.
	*/
	private JCrystalView[] crystalView;
	private JInfoView infoView;

	/**
	* Calibrates centering.  Only created when the stage is not supported.
	*/
	private JCalibrateView calibrateView;

	/**
	* Manual control view.
	*/
	private JManualModeView manualView;

	//
	// Actions
	//

	private InitializeAction initializeAction;
	private Action mountAction;
	private Action centerAction;
	private Action dismountAction;
	private Action calibrateAction;
	private Action loadDewarAction;

	/**
	 * Called from static initializers, so a missing image makes the whole class fail to load
	 * rather than showing a blank icon.
	 */
	private static ImageIcon loadIcon (String path)
	{
		URL resource = GripModule.class.getResource (path);

		if (resource == null) {
			throw new RuntimeException ("unable to open resource " + path);
		}

		return new ImageIcon (resource);
	}

	/**
	 * The module name defaults to APPLICATION_NAME.
	 */
	public GripModule() { this (APPLICATION_NAME); }

	public GripModule (String name) {
		super (name);
	}

	/*
	 * @see rentarel.ssi.core.Module#load(rentarel.ssi.core.ModuleContext)
	 */
	public void load(ModuleContext context) 
	{
		super.load(context);

		tclThread = TclThread.getDefaultInstance ();

		File pluginDirectory = context.getPluginDirectory ();

		String autoexecPath =
			new File (pluginDirectory, "autoexec.tcl").getAbsolutePath ();

		String gripPath =
			new File (pluginDirectory, "grip.tcl").getAbsolutePath ();
		
		String centerPath =
			new File (pluginDirectory, "center.tcl").getAbsolutePath ();

		String centerFinderPath =
			new File (pluginDirectory, "center_finder.tcl").getAbsolutePath ();
		
		// The scripts load in this fixed order, with autoexec.tcl last, so autoexec can call or
		// override procs defined by the other three.
		tclThread.evalFile (gripPath, this);
		tclThread.evalFile (centerPath, this);
		tclThread.evalFile (centerFinderPath, this);
		tclThread.evalFile (autoexecPath, this);

		//
		// Parse command line
		//
		
		CommandLineOptions options = new CommandLineOptions ();
		configCommandLineOptions (options);
		
		CommandLine cmdLine;

		try {
			// A malformed command line aborts module loading with the parse error as cause.
			cmdLine = options.parse (context.getCommandLine ());
		}

		catch (CommandLineException ex) {
			throw new ModuleLoadException (getClass (), ex);
		}

		int mountPoint = 0;

		// Check command-line for simulation override
		boolean offlineEditor = (System.getProperty ("rentarel.ssi.recipe.offline.editor") != null) ;
		boolean simRobot = cmdLine.isSwitched("-simrobot") || offlineEditor;
		boolean simStage = cmdLine.isSwitched("-simstage") || offlineEditor;
		boolean simGonio = cmdLine.isSwitched("-simgonio") || offlineEditor;
		boolean simCamera = cmdLine.isSwitched ("-simcamera") || offlineEditor;

		// Replace centering with a simulated one
		if (simStage || simGonio || simCamera) {
			// This redefines the Tcl Center proc, so it has to run after center.tcl and
			// center_finder.tcl are evaluated above, or the file versions would win. Any one of
			// the stage, gonio or camera simulation switches is enough to replace it; the
			// replacement only prints and waits two seconds.
			tclThread.eval (
				"proc Center { args } { puts \"Centering is simulated...\"; after 2000; puts \"Centering complete\" }",
				this);
		}

		//
		// Create robot-specific items
		//

		Robot actualRobot = null;
		RobotProxy robotProxy;
		DewarProxy dewarProxy;

		ModuleManager mm = context.getModuleManager ();

		Configuration configuration = ActorUtils.getConfiguration ();
		boolean useRobotControl = configuration.getBoolean ("useRobotControl", false);

		// The local robot path is taken when simulating or when "useRobotControl" (the same key as
		// USE_ROBOT_CONTROL) is false; simulation wins even if robot control is configured.
		if (simRobot || !useRobotControl) {
			RobotFactory factory = (RobotFactory)ActorUtils.createFactory (
				mm, RobotFactory.class, "robotFactory", DefaultRobotFactory.class.getName ());

			try {
				actualRobot = factory.createRobot (mm, simRobot);
	
				// The default factory is tried only when a custom factory returns null. An
				// exception from the custom factory is not retried, and a null from the default
				// factory leaves the robot null.
				if (actualRobot == null && !(factory instanceof DefaultRobotFactory)) {
					// try to fallback to the default factory
					actualRobot = new DefaultRobotFactory ().createRobot (mm, simRobot);
				}
			}

			catch (Exception ex) {
				throw new ModuleLoadException ("Unable to create robot", ex);
			}
			
			// On this path mountPoint is always 0; only the remote branch reads it from
			// configuration.
			robotProxy = new LocalRobotProxy (actualRobot, new Integer (mountPoint));
			
			dewarProxy = new LocalDewarProxy ();
		}

		else {
			// Holds because the branch above was not taken: simRobot is false and useRobotControl
			// is true.
			assert useRobotControl;

			String addr_inet = configuration.get ("RobotControlServerAddress", "localhost");
			int port_inet = configuration.getInt ("RobotControlServerPort", 1117);

			logger.info("Robot: Robot Control Server at " + addr_inet + ":" + port_inet);

			try {
				// Only UnknownHostException is turned into a ModuleLoadException here; other
				// failures from the client propagate unchanged.
				robotControlClient = new RobotDataClient (addr_inet, port_inet);
				robotControlClient.start ();
				// @todo determine and set mount point from server
				mountPoint = configuration.getInt ("mountPoint", 0);

				robotProxy = new RemoteRobotProxy (robotControlClient, mountPoint);
				dewarProxy = new RemoteDewarProxy (robotControlClient);
			}
			catch (UnknownHostException ex) {
				throw new ModuleLoadException("RobotControlServerAddress specifies an unknown host: " + addr_inet);
			}
		}

		Stage actualStage = null;
		Gonio actualGonio = null;

		StageFactory sFactory = (StageFactory)ActorUtils.createFactory (
			mm, StageFactory.class, "stageFactory", DefaultStageFactory.class.getName ());

		try {
			actualStage = sFactory.createStage (mm, simStage);

			if (actualStage == null && !(sFactory instanceof DefaultStageFactory)) {
				// try to fallback to the default factory
				actualStage = new DefaultStageFactory ().createStage (mm, simStage);
			}
		}

		catch (Exception ex) {
			throw new ModuleLoadException ("Unable to create stage", ex);
		}
		
		GonioFactory gFactory = (GonioFactory)ActorUtils.createFactory (
			mm, GonioFactory.class, "gonioFactory", DefaultGonioFactory.class.getName ());

		try {
			actualGonio = gFactory.createGonio (mm, simGonio);

			if (actualGonio == null && !(gFactory instanceof DefaultGonioFactory)) {
				// try to fallback to the default factory
				actualGonio = new DefaultGonioFactory ().createGonio (mm, simGonio);
			}
		}

		catch (Exception ex) {
			throw new ModuleLoadException ("Unable to create gonio", ex);
		}

		//
		// Camera Module
		//

		cmModule = (CameraManClientModule)context.getModuleManager ().getModule (
			CameraManClientModule.class.getName ());

		//
		// Create CameraMan model
		//

		CameraManFactory cmFactory = (CameraManFactory)ActorUtils.createFactory (
			mm, CameraManFactory.class, "cameraManFactory", DefaultCameraManFactory.class.getName ());

		try {
			// The created CameraMan is not kept; the fallback to the default factory runs only
			// when a custom factory returns null.
			if (cmFactory.createCameraMan (mm, simCamera) == null && !(cmFactory instanceof DefaultCameraManFactory)) {
				// try to fallback to the default factory
				new DefaultCameraManFactory ().createCameraMan (mm, simCamera);
			}
		}

		catch (Exception ex) {
			throw new ModuleLoadException ("Unable to create CameraMan", ex);
		}

		//
		// Create singleton Instrument
		//

		inst =
			new Instrument (
				tclThread, robotProxy, dewarProxy,
				actualStage, actualGonio, cmModule.getCameraCount (), mountPoint);

		// Init CameraMan.
		cmModule.loadCameraManCommand ();

		//
		// Create necessary commands
		//
		tclThread.createCommand(
			TRANSLOCATE_COMMAND, new TranslocateCommand(inst, cmModule.isStageSupported ()));
	}

	/*
	 * @see rentarel.ssi.core.Visual#visualize(rentarel.ssi.core.Visualization)
	 */
	public void visualize(Visualization visualization)
	{
		//
		// Create basic views
		//
		initView = new JInitializeView(this);
		initializeAction = new InitializeAction(visualization.getParentFrame(), inst, new JInitializeView(this));
		mountView = new JMountView(inst);
		mountAction =
			new DialogAction(
				new JViewDialog(
					visualization.getParentFrame(), mountView),
				MOUNT_STEP, STEPS_MENU_PATH);
		centerView = new JCenterView(inst);
		centerAction =
			new DialogAction(
				new JViewDialog(
					visualization.getParentFrame(), centerView),
				CENTER_STEP, STEPS_MENU_PATH);
		dismountView = new JDismountView(inst);
		dismountAction =
			new DialogAction(
				new JViewDialog(
					visualization.getParentFrame(), dismountView),
				DISMOUNT_STEP, STEPS_MENU_PATH);

		// Calibration exists only when the stage is not supported; otherwise calibrateView and
		// calibrateAction stay null, which the checks below rely on.
		if (!cmModule.isStageSupported ()) {
			//
			// Set up basic calibration view and its trigger.
			// Only used when the stage is not supported.
			//

			calibrateView = new JCalibrateView(inst);
			calibrateAction =
				new DialogAction(
					new JViewDialog(
						visualization.getParentFrame(), calibrateView),
					"Calibrate Centering...", CAMERA_MENU_PATH);
			
			// Listen to property changes of each camera
			for (int i = 0; i < inst.getCameraCount (); ++i) {
				inst.getCamera (i).addPropertyChangeListener (calibrateView);
			}
		}

		loadDewarAction =
			new LoadDewarAction(
				visualization.getParentFrame(), inst);

		//
		// Attach JInfoView to Instrument
		//
		infoView = new JInfoView (inst);
		inst.addPropertyChangeListener (infoView);
		visualization.registerView (infoView);

		//
		// Create crystal views...hook them up as observers
		// and attach components to command

		crystalView = new JCrystalView [inst.getCameraCount ()];
		
		// Index i holds the panel of camera i, so the Draw command addresses cameras by the same
		// index as the instrument.
		JCameraPanel [] drawComps = new JCameraPanel [inst.getCameraCount ()];

		for (int i = 0; i < inst.getCameraCount (); ++i) {
			crystalView [i] = new JCrystalView (inst, inst.getCamera (i));

			drawComps [i] = crystalView [i].getCameraPanel();

			inst.addPropertyChangeListener (crystalView [i]);
			
			// Update the crystal view on Zoom and Focus changes
			inst.getCamera(i).addPropertyChangeListener("Zoom", crystalView[i]);
			inst.getCamera(i).addPropertyChangeListener("Focus", crystalView[i]);
			
			// Null when the stage is supported, because no calibration view was created.
			if (calibrateView != null) {
				// Notify the crystal view when calibration occurs
				calibrateView.addActionListener (crystalView [i]);
			}
			
			visualization.registerView (crystalView [i]);
		}

		tclThread.createCommand("Draw", new DrawCommand (drawComps));
		
		
		//
		// Create manual mode view
		//
		manualView = new JManualModeView(inst, getHideAnnealButton(), getDisposeEnabled());

		visualization.registerView(manualView);
		
		//
		// Create advanced view
		//
		visualization.registerView(new JAdvancedControl(inst));

		//
		// Create Dewar View
		//
		visualization.registerView(new JDewarView(inst));

		//
		// Create Actions
		//

		visualization.add(initializeAction);
		visualization.add(mountAction);
		visualization.add(centerAction);
		visualization.add(dismountAction);
		// Null when the stage is supported, so no calibration menu item is added.
		if (calibrateAction != null) {
			visualization.add(calibrateAction);
		}
		visualization.add(loadDewarAction);

		//
		// Create Options
		//

		visualization.addOptions(new JGeneralOptionsPanel(this));
		visualization.addOptions(new JInstrumentOptionsPanel(inst));

		//
		// Let components be initialized after I've been given a chance
		// to visualize
		//
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Remind user if a sample is still mounted?
				if (getRemindOnMounted() && inst.getMountedPosition() != null) {
					JPanel content = new JPanel(new BorderLayout(5, 5));

					content.add(
						new JLabel("<html>Apparently a sample was left mounted when the application<br>" +
							"was last shut down.  You may use the Override Current Sample<br>" +
							"button to modify the mounted status before continuing."),
						BorderLayout.NORTH);
					
					content.add(new JCurrentSamplePanel(inst, "Mounted Sample", false));
					
					JOptionPane.showMessageDialog(
						visualization.getParentFrame(), content, "Sample Already Mounted?",
						JOptionPane.WARNING_MESSAGE);
				}

				// Should we initialize the robot?
				
				boolean offlineEditor = (System.getProperty ("rentarel.ssi.recipe.offline.editor") != null) ;

				// Runs with a null handler, so nothing is notified when initialization completes.
				if (getAutoInitialize() && !offlineEditor) {
					initialize(null);
				}
			}
		});
	}

	/**
	* User preference accessor.
	*/
	public boolean getAutoInitialize()
	{
		return prefs.getBoolean(GripModule.AUTO_INITIALIZE, true);
	}
	
	/**
	* User preference mutator.
	*/
	public void setAutoInitialize(boolean b)
	{
		prefs.putBoolean(GripModule.AUTO_INITIALIZE, b);
	}
	
	/**
	* Runs the initialize action and notifies the handler.
	*/
	public void initialize(CompletionHandler handler)
	{
		// Depends on visualize having run; before that initializeAction is null.
		initializeAction.executeAndNotify(handler);
	}
	
	/**
	* User preference accessor.
	*/
	public boolean getRemindOnMounted()
	{
		return prefs.getBoolean(GripModule.REMIND_ON_MOUNTED, true);
	}
	
	/**
	* User preference mutator.
	*/
	public void setRemindOnMounted(boolean b)
	{
		prefs.putBoolean(GripModule.REMIND_ON_MOUNTED, b);
	}
	
	/**
	 * Read from the actor configuration, not from user preferences; false when the key is absent.
	 */
	public boolean getHideAnnealButton ()
	{
		// @todo add to user prefs
		return ActorUtils.getConfiguration().getBoolean ("hideAnnealButton", false);
	}

	public boolean getDisposeEnabled () 
	{
		// @todo add to user prefs
		return ActorUtils.getConfiguration().getBoolean ("disposeEnabled", false);
	}

	/**
	* Allows builders to interact with underlying instrument.
	*/
	public Instrument getCurrentInstrument()
	{
		// Null until load has run.
		return inst;
	}

	/**
	* Return control client used to communicate with console-based robot control.
	*/
	public TclDataClient getRobotControlClient()
	{
		// Null unless load took the remote robot control branch.
		return robotControlClient;
	}

	public JComponent getMountedPositionPanel()
	{
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Mounted Sample"));

		JLabel msg = new JLabel(getMountedPosition());
		panel.add(msg);

		// Each call registers another listener on the instrument that keeps its label in step with
		// "mountedPosition"; the listener is never removed.
		inst.addPropertyChangeListener(
			"mountedPosition",
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event)
				{
					msg.setText(getMountedPosition());
				}
			});
		
		return panel;
	}

	/**
	 * Returns HTML for a JLabel; a null mounted position is shown as "None".
	 */
	private String getMountedPosition()
	{
		Position position = inst.getMountedPosition();
		
		if (position == null) {
			return "<html>Currently mounted sample: <b>" + "None" + "</b>";
		}

		else {
			return "<html>Currently mounted sample: <b>" + position + "</b>";
		}
	}

	/**
	* Returns the load dewar action.
	*/
	public Action getLoadDewarAction()
	{
		return loadDewarAction;
	}

	/**
	 * Static so the same switches can be registered without a module instance; load reads exactly
	 * these four names.
	 */
	public static void configCommandLineOptions (CommandLineOptions options) {
		options.addSwitch ("-simrobot", "Sets the robot to simulation mode");
		options.addSwitch ("-simstage", "Sets the stage (Microglide) to simulation mode");
		options.addSwitch ("-simgonio", "Sets the centering axis to simulation mode");
		options.addSwitch ("-simcamera", "Sets the camera system to simulation mode");
	}
}

/*
 * Starts the application. Static initializers fill in default log, config and var directory
 * properties and read component versions into system properties, and then main hands a new
 * instance to the Swing event thread. The constructor picks a look and feel, starts the optional
 * memory monitor and reads plugin.xml from each directory under plugins. It then indexes the
 * plugins by module class name and builds the ModuleManager with the shared jar class loader and
 * the application. run either loads the configuration wizard, or applies the application's system
 * properties, loads its modules and opens the main frame. Every fatal failure goes through
 * exitApplication, which shows an error dialog and ends the JVM.
 */
package rentarel.ssi.core;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import rentarel.ssi.core.event.ModuleManagerEvent;
import rentarel.ssi.core.event.ModuleManagerListener;
import rentarel.ssi.core.swing.JMainFrame;
import rentarel.ssi.core.util.JarClassLoader;

public class Main implements Runnable {
	static {
		// Each default is set only when the property is absent, so a -D value on the command line
		// wins. The log directory is created if needed; for example, a user.dir of /home/app gives
		// /home/app/log.
		if (System.getProperty("log.dir") == null) {
			File f = new File(System.getProperty("user.dir"), "log");
			if (!f.exists()) {
				f.mkdirs();
			}
			System.setProperty("log.dir", f.getAbsolutePath());
		}
		if (System.getProperty("config.dir") == null) {
			System.setProperty("config.dir", System.getProperty("user.dir") + File.separatorChar + "config");
		}
		// var.dir falls back to config.dir, so this must come after the config.dir default above.
		if (System.getProperty("var.dir") == null) {
			System.setProperty("var.dir", System.getProperty("config.dir"));
		}

		// Only a FileAppender named message is checked. The parent directory of its file is
		// created so the appender can write, and a failure only logs a warning.
		Appender appender = Logger.getRootLogger().getAppender("message");
		if (appender instanceof FileAppender) {
			String messageLogS = ((FileAppender) appender).getFile();
			if (messageLogS != null) {
				File messageLog = new File(messageLogS).getAbsoluteFile();
				// Logger.getLogger is called directly because static initializers run in textual
				// order, and LOGGER below is still null at this point.
				Logger.getLogger(Main.class).debug("Checking to see if " + messageLog + " exists");
				if (!messageLog.getParentFile().exists()) {
					Logger.getLogger(Main.class).debug("Attempting to create " + messageLog.getParent());
					if (!messageLog.getParentFile().mkdirs()) {
						Logger.getLogger(Main.class).warn("Could not create log directory");
					}
				}
			} else {
				Logger.getLogger(Main.class).warn("There is no file associated with the message appender");
			}
		}
	}
	private static final Logger LOGGER = Logger.getLogger(Main.class);

	/**
	 * Stores the component versions from the versions.txt resource as system properties.
	 */
	static {
		BufferedReader in = null;
		try {
			// Each line is "name version", split at the first space after trimming. Blank lines,
			// '#' lines and lines without a space are skipped. For example, "core 1.2 beta" sets
			// rentarel.ssi.version.core to "1.2 beta".
			in = new BufferedReader(new InputStreamReader(Main.class.getResourceAsStream("/versions.txt")));
			String line = in.readLine();
			while (line != null) {
				line = line.trim();
				if (line.length() > 0 && line.charAt(0) != '#') {
					int i = line.indexOf(' ');
					if (i > -1) {
						String name = line.substring(0, i);
						String version = line.substring(i + 1);
						System.setProperty("rentarel.ssi.version." + name, version);
					}
				}
				line = in.readLine();
			}
		} catch (IOException e) {
			LOGGER.warn("Failed to get versions", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Returns the version of the specified component. If the name is null, or
	 * there is no version information for the name null will be returned.
	 * 
	 * @param name
	 *            The name of the component.
	 * @return The version for the specified component.
	 */
	public static String getVersion(String name) {
		// Reads the rentarel.ssi.version.* properties that the static block above fills from
		// versions.txt.
		if (name == null) {
			return null;
		} else {
			return System.getProperty("rentarel.ssi.version." + name);
		}
	}

	/**
	 * One jar class loader, whose parent is this class's loader, is shared by the ModuleManager
	 * and returned by getClassLoader.
	 */
	private static final JarClassLoader JAR_CLASS_LOADER = new JarClassLoader(Main.class.getClassLoader());

	public static ClassLoader getClassLoader() {
		return JAR_CLASS_LOADER;
	}

	public static void main(String[] args) {
		// The Main constructor runs here on the calling thread; only run is deferred to the Swing
		// event thread.
		SwingUtilities.invokeLater(new Main(args));
	}

	private final String[] args;

	private final File[] pluginDirectories;

	/**
	 * Plugins keyed by plugin name, as built by getPlugins.
	 */
	private final Map pluginMap;

	/**
	 * Maps a module class name to the plugin whose manifest declares it. If two plugins list the
	 * same class, whichever the map iteration reaches last wins.
	 */
	private final Map pluginMapOnModule;

	private final ModuleManager moduleManager;

	private Main(String[] args) {
		try {
			String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			// The system look and feel is kept only when its class name contains lowercase
			// windows; otherwise the cross-platform one is used.
			if (lookAndFeel.indexOf("windows") == -1) {
				lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
			}
			UIManager.setLookAndFeel(lookAndFeel);
		} catch (Exception ignore) {
			Logger.getLogger(Main.class).warn("Unable to load system look and feel");
		}

		MemoryMonitor.start();

		this.args = args;

		// The path is resolved against the working directory. listFiles returns null when it is
		// missing or not a directory, and that null becomes an empty array so no plugins load.
		File pluginDir = new File("plugins");
		File[] plugins = pluginDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (plugins == null) {
			plugins = new File[0];
		}
		pluginDirectories = plugins;

		pluginMap = getPlugins(plugins);
		pluginMapOnModule = new HashMap();
		for (Iterator i = pluginMap.values().iterator(); i.hasNext();) {
			Plugin plugin = (Plugin) i.next();
			ModuleManifest[] manifest = plugin.getModuleManifests();
			for (int j = 0; j < manifest.length; j++) {
				pluginMapOnModule.put(manifest[j].getClassname(), plugin);
			}
		}

		moduleManager = new ModuleManager(pluginMap, pluginMapOnModule, JAR_CLASS_LOADER);
		moduleManager.setCommandLine(args);
		try {
			// If the application cannot be created, exitApplication shows the error and ends the
			// JVM, so no instance reaches the event thread.
			moduleManager.setApplication(Application.create(moduleManager));
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
			exitApplication("Failed to load application", e, 1);
		}
	}

	public static String getJava() {
		// Builds the path of the java launcher under java.home; for example, /opt/jre gives
		// /opt/jre/bin/java. Without java.home it falls back to plain java, to be found on the
		// PATH.
		String java = System.getProperty("java.home");
		if (java != null) {
			java = new File(new File(java), "bin/java").getAbsolutePath();
		} else {
			java = "java";
		}
		return java;
	}

	private static Map getPlugins(File[] files) {
		// Directories without plugin.xml are skipped silently; those whose file cannot be parsed
		// are logged and skipped.
		Map plugins = new HashMap();
		for (int i = 0; i < files.length; i++) {
			File xmlFile = new File(files[i], "plugin.xml");
			if (xmlFile.exists()) {
				try {
					Plugin plugin = PluginXMLParser.fromXml(xmlFile);
					String name = plugin.getName();
					// For a duplicate name, the plugin with the greater version stays and the
					// other is logged as ignored. On equal versions the one read first is kept.
					if (plugins.containsKey(name)) {
						Plugin pl = (Plugin) plugins.get(name);
						if (pl.getVersion().compareTo(plugin.getVersion()) < 0) {
							plugins.put(name, plugin);
							LOGGER.info("plugin " + name + " version " + pl.getVersion() + " ignored");
						} else {
							LOGGER.info("plugin " + name + " version " + plugin.getVersion() + " ignored");
						}
					} else {
						plugins.put(name, plugin);
					}
				} catch (Exception e) {
					LOGGER.warn("Unable to read " + xmlFile.toString(), e);
				}
			}
		}
		return plugins;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// The splash is painted by hand because run keeps the event thread busy loading modules,
		// so normal repaints would wait until loading finishes.
		if (moduleManager.getApplication().getSplash() != null) {
			ImageIcon splashImage = new ImageIcon(Main.class.getResource("/images/DefaultSplash.jpg"));
			final JFrame splashwindow = new JFrame();
			final JLabel splashLabel = new JLabel(splashImage);
			splashwindow.getContentPane().add(splashLabel);
			splashwindow.setUndecorated(true);
			splashwindow.pack();
			splashwindow.setLocationRelativeTo(null);
			splashwindow.setVisible(true);

			splashLabel.paintImmediately(0, 0, splashLabel.getWidth(), splashLabel.getHeight());

			// A java.util.Timer thread repaints the label every 100 ms while the event thread is
			// blocked.
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					splashLabel.paintImmediately(0, 0, splashLabel.getWidth(), splashLabel.getHeight());
				}

			}, 100, 100);

			// This is queued behind the current run call, so the splash is hidden and the timer
			// stopped only after the module loading below has returned.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					timer.cancel();
					splashwindow.setVisible(false);
				}
			});
		}

		try {
			boolean runConfig = false;
			// Only -config or -configure switch to the wizard. For example, -configx has length 8
			// and is not -configure, so it is ignored. The loop stops at the first match.
			for (int i = 0; i < args.length && !runConfig; i++) {
				if (args[i].startsWith("-config")) {
					if (args[i].length() == 7 || args[i].equals("-configure")) {
						runConfig = true;
					}
				}
			}
			if (runConfig) {
				moduleManager.loadModule("rentarel.ssi.core.ConfigurationWizard");
			} else {
				// The application's system properties are applied before any module loads, so
				// modules can read them.
				Map systemProperties = moduleManager.getApplication().getSystemProperties();
				for (Iterator iterator = systemProperties.keySet().iterator(); iterator.hasNext();) {
					String e = (String) iterator.next();
					System.setProperty(e, (String) systemProperties.get(e));
				}

				String[] modules = moduleManager.getApplication().getModules();
				for (int j = 0; j < modules.length; j++) {
					moduleManager.loadModule(modules[j]);
				}
				showMainFrame();
			}
		} catch (Exception e) {
			// Any exception while loading, including ModuleLoadException, ends the program through
			// exitApplication.
			LOGGER.error("Error loading modules", e);
			exitApplication("Error loading modules", e, 1);
		}
	}

	/**
	 * Opens the main window: the docked frame of the task module, with every Visual module
	 * visualized in it, now and when loaded later. Closing the window asks the exit hooks; if none
	 * refuses, the modules are unloaded, last loaded first, and the program exits.
	 */
	private void showMainFrame() throws ModuleLoadException {
		final String appName = moduleManager.getApplicationName();
		// The task module is loaded after the application's modules, and the instance loadModule
		// returns becomes the task of the docked frame.
		final TaskModule task = (TaskModule) moduleManager.loadModule(TaskModule.class.getName());
		final JMainFrame frame = JMainFrame.createDockedFrame(appName, task);
		// Modules already loaded get a visualization now. The listener below covers modules loaded
		// later, while its moduleUnloaded does nothing.
		for (Iterator i = moduleManager.iterator(); i.hasNext();) {
			Object module = i.next();
			if (module instanceof Visual) {
				((Visual) module).visualize(frame.getVisualization().createVisualization());
			}
		}
		moduleManager.addModuleListener(new ModuleManagerListener() {
			public void moduleLoaded(ModuleManagerEvent e) {
				if (e.getModule() instanceof Visual) {
					((Visual) e.getModule()).visualize(frame.getVisualization().createVisualization());
				}
			}

			public void moduleUnloaded(ModuleManagerEvent e) {
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (ExitHookManager.INSTANCE.runSwingHooks(new ExitHookContext(frame, appName))) {
					// The names are copied to an array so they can be walked backwards and are not
					// iterated while unload runs.
					String[] names = (String[]) moduleManager.moduleNameSet().toArray(new String[0]);
					for (int i = names.length - 1; i >= 0; i--) {
						moduleManager.unload(names[i]);
					}
					System.exit(0);
				}
			}
		});
		frame.pack();
		frame.setVisible(true);
	}

	public static void exitApplication(String message, Throwable e, int status) {
		try {
			// Display a dialog with the error.
			StringWriter sw = new StringWriter();
			// The html prefix makes JOptionPane render the text as HTML. A null message becomes a
			// generic fatal error line, and the stack trace is added only when e is non-null.
			sw.write("<html>");
			if (message != null) {
				sw.write(message);
				sw.write('\n');
			} else {
				sw.write("Fatal error occured\n");
			}
			if (e != null) {
				e.printStackTrace(new PrintWriter(sw));
				sw.write('\n');
			}
			sw.write("See message.log for more details.");
			JOptionPane optionPane = new JOptionPane(sw.getBuffer().toString(), JOptionPane.ERROR_MESSAGE);
			final JDialog dialog = optionPane.createDialog(null, "Fatal error");
			dialog.setContentPane(optionPane);
			dialog.setAlwaysOnTop(true);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			// The dialog from createDialog is modal, so setVisible blocks until it is closed. On
			// the event thread it is shown directly, with toFront queued to run inside its event
			// loop; from any other thread, invokeAndWait waits for the dialog.
			if (SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog.toFront();
					}
				});
				dialog.setVisible(true);
			} else {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						dialog.setVisible(true);
					}
				});
			}
		} catch (Exception e1) {
			LOGGER.error(e1.getMessage());
		}
		// Runs even if building or showing the dialog failed, so the JVM ends with status in every
		// case.
		System.exit(status);
	}
}

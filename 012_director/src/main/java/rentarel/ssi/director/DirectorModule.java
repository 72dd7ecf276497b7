/*
 * Plugs the job director into the application. At load it requires the Grip module, creates the
 * peer manager and the job controller, then builds the job plugins and registers the job data type
 * with the explorer. The plugins are created only after the peer manager and controller exist.
 * visualize later adds the job-control view, plus a peer view when multi-peer mode is on. The
 * remaining methods hand these shared objects to views and the controller, send e-mail alerts when
 * a mailer module is present, and keep the job directory in the preference profile.
 */
package rentarel.ssi.director;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.Plugin;
import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.CommandLine;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;
import rentarel.ssi.core.util.plugin.PluginException;
import rentarel.ssi.corex.mailer.EmailException;
import rentarel.ssi.corex.mailer.EmailModule;
import rentarel.ssi.director.peer.JPeerView;
import rentarel.ssi.director.peer.PeerManager;
import rentarel.ssi.explorer.DataExplorerModule;
import rentarel.ssi.grip.GripModule;
import rentarel.ssi.grip.Instrument;

public class DirectorModule extends Module implements Visual
{
	public static final String APPLICATION_NAME = "JDirector";
	public static final String APPLICATION_VERSION = "2.0";
	/**
	 * For example "JDirector 2.0".
	 */
	public static final String APPLICATION_LONG_NAME = APPLICATION_NAME + " " + APPLICATION_VERSION;
	public static final String PREF_PROFILE_NODE_DIRECTORIES = "common/directories";
	public static final String PREF_JOB_DIR = "jobDir";
	static final String PREF_RECIPE_DIR = "recipeDir";
	/**
	 * Peer port used unless -peerPort is given on the command line.
	 */
	private static final int DEFAULT_PEER_PORT = 1099;

	public static final Icon JOB_ICON = new ImageIcon(DirectorModule.class.getResource("/images/JobControl16.gif"));

	public static void configCommandLineOptions(CommandLineOptions opts)
	{
		GripModule.configCommandLineOptions(opts);
	}

	private final LinkedList jobPluginList = new LinkedList();
	private Frame parentFrame = null;
	private TclThread tclThread;
	private JobController jobController;
	private GripModule grip = null;
	private EmailModule mailer = null;
	private PeerManager peerManager = null;

	public DirectorModule() { super(APPLICATION_NAME); }

	public void load(ModuleContext context)
	{
		super.load(context);
		ModuleManager m = context.getModuleManager();
		Module gripBase = m.getModule(GripModule.class.getName());
		// Grip is a hard dependency: if no GripModule is registered under its class name, load
		// fails with ModuleLoadException.
		if (gripBase != null && gripBase instanceof GripModule)
		{
			grip = (GripModule)gripBase;
		}
		else
		{
			throw new ModuleLoadException("Unabled to load module "+getClass().getName()+": missing dependency "+GripModule.class.getName());
		}
		tclThread = TclThread.getDefaultInstance();
		// The mailer is optional; when no e-mail module is loaded this stays null and emailAlert
		// does nothing.
		mailer = (EmailModule)m.getModule(EmailModule.class.getName());

		// load the command line options and initialize the peer manager
		CommandLineOptions opt = new CommandLineOptions();
		int peerPort = DEFAULT_PEER_PORT;
		opt.addOption("-peerPort", "port", "The port used for AGENT Peer connections (default: "+DEFAULT_PEER_PORT+")");
		try
		{
			CommandLine cl = opt.parse(context.getCommandLine());
			if (cl.isSwitched("-peerPort")) peerPort = cl.getInteger("-peerPort", 0);
		}
		catch (CommandLineException e)
		{
			// A malformed module command line stops the load instead of falling back to the
			// default port.
			throw new ModuleLoadException(getClass(), e);
		}
		// Without a configured peerName the name is Peer plus the current time in milliseconds
		// modulo 1000, so a time ending in 4527 gives Peer527; two peers can end up with the same
		// name.
		String peerName = ActorUtils.getConfiguration().get("peerName", "Peer"+System.currentTimeMillis()%1000);

		TclDataClient client = grip.getRobotControlClient();
		peerManager = new PeerManager(this, client, peerName, peerPort);

		// initialize the job controller
		jobController = new JobController(this, getCurrentInstrument(), context);

		// add the plugins after the PeerManager and JobController are set up
		initJobPlugins(m);
		// register the JobDataType with the Explorer
		DataExplorerModule.getInstance().addDataType(new JobDataType());
	}

	public void unload(ModuleContext context)
	{
		super.unload(context);
	}

	public void visualize(Visualization v)
	{
		parentFrame = v.getParentFrame();
		v.registerView(new JAutomaticModeView(this, v));
		// peerManager is created in load, so load must run before visualize.
		if (peerManager.isMultiPeerEnabled()) v.registerView(new JPeerView(this, peerManager));
	}

	/**
	 * Null until visualize has run.
	 */
	public Frame getParentFrame() { return parentFrame; }

	public Instrument getCurrentInstrument() { return grip.getCurrentInstrument(); }

	public TclThread getTclThread() { return tclThread; }

	public TclDataClient getRobotControlClient()
	{
		return grip.getRobotControlClient();
	}

	public JobController getJobController() { return jobController; }

	public GripModule getGripModule() { return grip; }

	public PeerManager getPeerManager() { return peerManager; }

	public void emailAlert(boolean error, String content)
	{
		if (mailer == null) return;
		int opt;
		String subject;
		if (error)
		{
			// An error stop goes to the hardware alert list, successful completion to the
			// completion alert list.
			opt = EmailModule.HARDWARE_ALERT;
			subject="JDirector Alert! - An error caused collection to stop early";
		}
		else
		{
			opt = EmailModule.COMPLETION_ALERT;
			subject="JDirector Alert! - All jobs completed succesfully";
		}
		try
		{
			mailer.sendAlert(opt, subject, content);
		}
		catch (EmailException e)
		{
			Status.dispatchMessage("Unable to e-mail alert: "+e.getMessage(), "Warning");
		}
	}

	/**
	 * Scans every available plugin and loads only those with a jobPluginClasses property. That
	 * value is split on commas and semicolons into job type names, so "A,B;C" adds three JobType
	 * entries in that order. A failure to load a plugin or build any type aborts the module load.
	 */
	private void initJobPlugins(ModuleManager m)
	{
		Iterator i = m.availablePluginNameSet().iterator();
		while (i.hasNext())
		{
			String pluginName = i.next().toString();
			Plugin plugin = m.getPlugin(pluginName);
			String types = plugin.getProperty("jobPluginClasses");
			if (types == null) continue;
			try { m.loadPlugin(plugin); } catch (IOException e) { throw new ModuleLoadException(DirectorModule.class, e); }
			StringTokenizer tokens = new StringTokenizer(types, ",;");
			while (tokens.hasMoreTokens())
			{
				String name = tokens.nextToken();
				try
				{
					JobType type = new JobType(m, this, name);
					jobPluginList.add(type);
				}
				catch (PluginException e)
				{
					throw new ModuleLoadException(DirectorModule.class, e);
				}
			}
		}
	}

	public Iterator jobPlugins()
	{
		return jobPluginList.iterator();
	}

	/**
	 * Linear search by name; returns the first match, or null if none matches.
	 */
	public JobType getJobPlugin(String name)
	{
		Iterator i = jobPluginList.iterator();
		while (i.hasNext())
		{
			JobType type = (JobType)i.next();
			if (type.getName().equals(name)) return type;
		}
		return null;
	}

	public File restoreJobPath()
	{
		// Uses the current working directory when no job directory has been saved yet.
		String jobPath = PrefProfile.root().node(PREF_PROFILE_NODE_DIRECTORIES).get(PREF_JOB_DIR, null);
		if (jobPath == null)
			jobPath = ".";
		return new File(jobPath);
	}

	public void saveJobPath(File dir)
	{
		PrefProfile.root().node(PREF_PROFILE_NODE_DIRECTORIES).put(PREF_JOB_DIR, dir.getAbsolutePath().toString());
	}
}

/*
 * Abstract base for instrument modules, which subclasses complete by assigning the instrument and
 * supplying the schedule editor, scan editor and manual control views. The constructor records
 * each instance in a static list and, in recipe-editor offline mode, blocks on the Swing thread to
 * help import a missing offline configuration file. load then requires the instrument, wires panic
 * handling to the panic server module whenever it is available, registers recipe steps and writes
 * the goniometer configurations to disk. visualize registers the views through a decorator that
 * gathers every tool into one shared toolbar, and it does nothing when offline.
 */
package rentarel.ssi.instrument;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationDecorator;
import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.event.ModuleManagerEvent;
import rentarel.ssi.core.event.ModuleManagerListener;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.util.CommandLine;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.RegisteredSteps;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.corex.singlextal.swing.ScanView;
import rentarel.ssi.corex.singlextal.swing.collectstate.JState;
import rentarel.ssi.instrument.swing.JCollectedImages;
import rentarel.ssi.instrument.swing.JInstrStateView;
import rentarel.ssi.instrument.swing.JScheduleEditorView;
import rentarel.ssi.panicserv.PanicListener;
import rentarel.ssi.panicserv.PanicServerModule;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.SampleDirectory;

/**
 * {@link Module} that loads the instrument.
 */
public abstract class InstrumentModule extends Module implements Visual {

	private static final Logger LOGGER = Logger
			.getLogger(InstrumentModule.class);

	/* The collector for all loaded instrument modules. */
	private static final LinkedList INSTANCES = new LinkedList();

	/* Visualization associated with this Module */
	private Visualization vis = null;

	/**
	 * Subclasses must assign this before load is called; load, the panic listener and all the
	 * default views read it.
	 */
	protected Instrument instrument = null;

	/** Returns the instances. */
	public static InstrumentModule[] instances() {
		// Returns a snapshot array; nothing in this class removes entries, so every module
		// constructed so far is included.
		return (InstrumentModule[]) INSTANCES
				.toArray(new InstrumentModule[INSTANCES.size()]);
	}

	/** Returns the sampleDirectory. */
	public static SampleDirectory getSampleDirectory() {
		RegisteredSampleDirectories regSampleDirs = RegisteredSampleDirectories
				.instance();
		// But this can be null if there are no directories that have been
		// loaded.

		return regSampleDirs.get("Image Collection");
	}

	/**
	 * Fixed once at construction; when true, visualize registers nothing and vis stays null.
	 */
	protected final boolean offline;

	/** Constructs a new InstrumentModule instance. */
	protected InstrumentModule(String name) {
		super(name);
		INSTANCES.add(this);
		offline = RecipeModule.isRecipeEditorOfflineMode();
		// If config.dir is unset, the parent is null and the file name is resolved against the
		// current working directory.
		final File offlineConfig = new File(System.getProperty("config.dir"),
				InstrumentControlModule.OFFLINE_CONFIG_NAME);
		if (offline && !offlineConfig.exists()) {
			Runnable error = new Runnable() {
				public void run() {
					importOfflineConfig(offlineConfig);
				}
			};
			// Dialogs must run on the event dispatch thread; invokeAndWait cannot be called from
			// that thread, so it runs directly there. Either way the constructor blocks until the
			// user finishes.
			if (SwingUtilities.isEventDispatchThread()) {
				error.run();
			} else {
				// Interruption or a failure inside the dialog is swallowed, so construction
				// continues without the file.
				try {
					SwingUtilities.invokeAndWait(error);
				} catch (InterruptedException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}
	}

	private void importOfflineConfig(final File config) {
		assert (SwingUtilities.isEventDispatchThread());
		JOptionPane.showMessageDialog(null, "<html>" + config.getName()
				+ " must exist in the configuration<br>"
				+ "directory for recipe editing to function properly.  This file<br>"
				+ "can be found in the configuration directory ([installDir]/config)<br>"
				+ "of the instrument control computer.  Click OK to browse for and<br>"
				+ "import an existing " + config.getName() + " file.</html>");

		JFileChooser fc = new JFileChooser();
		// Directories stay visible for navigation; the only files offered are those named exactly
		// like the configuration file.
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().equals(config.getName());
			}

			public String getDescription() {
				return config.getName();
			}
		});
		fc.setDialogTitle("Import " + config.getName());
		fc.setMultiSelectionEnabled(false);
		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			File imported = fc.getSelectedFile();
			try {
				FileUtils.copyFile(imported, config, false, true);
				// The file is only checked in the constructor, so the copy has no effect in this
				// session.
				JOptionPane.showMessageDialog(null,
						"Please restart StructureStudio");
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Failed to copy "
						+ imported.getName() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Parses with the switches from addCommandLineOptions, so a subclass that overrides it gets
	 * its own switches parsed too; parse errors become a ModuleLoadException.
	 */
	public CommandLine parseCommandLine(String[] args) throws ModuleLoadException {
		CommandLineOptions clOptions = new CommandLineOptions();
		addCommandLineOptions(clOptions);
		try {
			return clOptions.parse(args);
		} catch(CommandLineException e) {
			throw new ModuleLoadException("Unabled to load module "+getClass(), e);
		}
	}

 	/**
 	 * Only -siminstrument and -wincmdinstrument are read in this class, through simulate and
 	 * isWinCmdServer.
 	 */
 	public void addCommandLineOptions(CommandLineOptions clOpt) {
 		clOpt.addSwitch("-siminstrument","Simulate the instrument");
 		clOpt.addSwitch("-wincmdinstrument","Run the instrument server in a DOS window");
 		clOpt.addSwitch("-nowincmdinstrument","Don't run the instrument server in a DOS window");
 		clOpt.addSwitch("-instrumentsocketoutputview","Register a view for logging instrument socket communication");
 	}

 	protected boolean simulate(CommandLine clLine) {
 		return clLine.isSwitched("-siminstrument");
 	}

 	protected boolean isWinCmdServer(CommandLine clLine) {
 		return clLine.isSwitched("-wincmdinstrument");
 	}

	public void load(ModuleContext context) {
		// Checked before super.load so a subclass that never set the instrument fails before any
		// loading work.
		if (instrument == null)
			throw new IllegalStateException("Instrument is null");
		super.load(context);
		WorkingDirectoryModule.getInstance();
		// Set own panic listener
		final PanicListener panicListener = new PanicListener() {
			public void panicSignaled() {
				// The confirmation dialog comes before the abort; vis is null until visualizeImpl
				// has run, or always when offline, so the dialog may have no parent frame.
				AbortConfirm.showDialog(vis == null ? null : vis.getParentFrame(), instrument);
				instrument.abort();
			}

			public void panicReset() {
				instrument.resetAbort();
			}
		};
		// on module manager check for module
		final ModuleManager moduleMgr = context.getModuleManager();
		// If the panic server is already loaded it is wired now; otherwise a listener checks after
		// every module load until the panic server appears.
		PanicServerModule module = (PanicServerModule) moduleMgr.getModule(
				PanicServerModule.class.getName());
		if (module != null) {
			module.addPanicListener(panicListener);
			module.addBusyState("xtal");
		} else {
			moduleMgr.addModuleListener(new ModuleManagerListener() {
				public void moduleLoaded(ModuleManagerEvent e) {
					PanicServerModule loadedModule = (PanicServerModule) moduleMgr
							.getModule(PanicServerModule.class.getName());
					if (loadedModule != null) {
						loadedModule.addPanicListener(panicListener);
						loadedModule.addBusyState("xtal");
						// Removing the listener after the first successful wiring prevents a
						// second panic listener and busy state being added on later loads.
						moduleMgr.removeModuleListener(this);
					}
				}

				public void moduleUnloaded(ModuleManagerEvent e) {
				}
			});
		}
		// add collection step to RegisteredSteps
		CollectStep.setInstrumentModule(this);
		RegisteredSteps.instance().registerStep(CollectStep.class, "Collection");
		RegisteredSteps.instance().registerStep(ScreenStep.class, "Collection");
		// By default when the recipe is first loaded in the RecipeDriver
		// the Collection SampleDirectory won't have been loaded yet.
		// So we will load it up now to make sure we don't lose any
		// Run Definitions that might have been created for it.
		RegisteredSampleDirectories regSampleDirs = RegisteredSampleDirectories
				.instance();
		regSampleDirs.get("Image Collection");
		// Lastly we will write the Goniometer Config objects out to disk.
		try {
			File file = new File(System.getProperty("config.dir"),
					"goniometers.configuration");
			// Sets this thread's context class loader to the module manager's loader before
			// encoding.
			Thread.currentThread().setContextClassLoader(
					context.getModuleManager().getClassLoader());
			// The crystal goniometer configuration is written before the detector one, so a reader
			// must read them in that order; a file that cannot be opened is only logged at debug
			// level and load continues.
			XMLEncoder xmlEnc = new XMLEncoder(new FileOutputStream(file));
			xmlEnc.writeObject(instrument.getCrysGonio().getGonioConfig());
			xmlEnc.writeObject(instrument.getDetGonio().getGonioConfig());
			xmlEnc.close();
		} catch (FileNotFoundException nf) {
			LOGGER.debug("Could not save to goniometers.configuration", nf);
		}
	}

	/** See {@link Visual#visualize}. */
	public final void visualize(Visualization vis) {
		if (!offline) {
			// Views are registered through InstrumentVis so their tools share one instrument
			// toolbar.
			visualizeImpl(new InstrumentVis(vis));
		}
	}

	protected void visualizeImpl(Visualization vis) {
		JCollectedImages images = createCollectedImagesView();
		// The same view is also registered below as a collection listener, so it updates while
		// images are collected.
		vis.registerView(images);

		/*
		 * Register the JCollectedImages as a CollectionListener with the
		 * Instrument so that the view gets updated as things go.
		 */
		instrument.addCollectionListener(images);

		vis.registerView(createScheduleEditorView());

		vis.registerView(createInstrStateView());

		/*
		 * register view for manual GONIO control
		 */
		vis.registerView(createManualCtrlView());

		vis.registerView(createCollectionStateView());

		// The frame is captured once for the Help menu dialog.
		final Frame frame = vis.getParentFrame();
		AbstractAction action = new AbstractAction("Instrument Type...") {
			public void actionPerformed(ActionEvent ev) {
				JOptionPane.showMessageDialog(frame, instrument.getName());
				return;
			}
		};

		vis.add(new JMenuItem(action), "/Help");

		// Stored last; the panic listener reads it to find the parent frame.
		this.vis = vis;
	}

	protected JView createCollectionStateView() {
		URL url = getClass().getResource(
				"/rentarel/ssi/instrument/images/CollectState16.gif");
		JView collectionStateView = new JView("Image Collection State");
		// A missing icon resource leaves the view without an icon.
		if (url != null) {
			collectionStateView.putClientProperty("icon", new ImageIcon(url));
		}
		collectionStateView.add(new JState(instrument));
		return collectionStateView;
	}

	protected JCollectedImages createCollectedImagesView() {
		return new JCollectedImages();
	}

	/**
	 * Final entry point; createScheduleEditorView calls it, and subclasses supply the editor
	 * through createScheduleEditorImpl.
	 */
	public final JScheduleEditor createScheduleEditor() {
		return createScheduleEditorImpl();
	}

	protected abstract JScheduleEditor createScheduleEditorImpl();

	public abstract ScanView createNonStandardScanParamsEditor();

	public JScheduleEditorView createScheduleEditorView() {
		JScheduleEditor scheduleEditorPanel = createScheduleEditor();
		return new JScheduleEditorView(instrument, scheduleEditorPanel);
	}

	public Instrument getInstrument() {
		return instrument;
	}

	protected JView createInstrStateView() {
		return new JInstrStateView(instrument);
	}

	protected abstract JView createManualCtrlView();

	/**
	 * Decorator that places every added tool in one non-floating toolbar, putting the toolbar into
	 * the decorated visualization when the first tool arrives and taking it out when the last tool
	 * leaves.
	 */
	private static class InstrumentVis extends VisualizationDecorator {

		private final JToolBar toolBar;

		private final Component glue = Box.createGlue();

		public InstrumentVis(Visualization vis) {
			super(vis);
			this.toolBar = new JToolBar();
			this.toolBar.setFloatable(false);
		}

		private InstrumentVis(Visualization vis, JToolBar toolBar) {
			super(vis);
			this.toolBar = toolBar;
			this.toolBar.setFloatable(false);
		}

		public void addTool(Component tool, Object constraints) {

			if (tool instanceof javax.swing.JButton) {
				((JButton) tool).setMargin(new Insets(0, 0, 0, 0));
			}
			// The toolbar is added lazily, so an empty toolbar never shows; 25000 is passed
			// through as its constraint.
			if (toolBar.getComponentCount() == 0) {
				decoratedVis.addTool(toolBar, new Integer(25000));
			}
			
			// The constraints argument is not passed on; tools appear in the order they are added.
			toolBar.add(tool);
			toolBar.validate();
		}

		public void removeTool(Component tool) {
			toolBar.remove(tool);
			toolBar.revalidate();
			// Once empty, the toolbar is removed, and the next addTool adds it again.
			if (toolBar.getComponentCount() == 0) {
				decoratedVis.removeTool(toolBar);
			}
		}

		public Visualization decorate(Visualization vis) {
			// The new decorator shares this toolbar, so tools added through either one land in the
			// same toolbar.
			return new InstrumentVis(vis, toolBar);
		}

	}

}

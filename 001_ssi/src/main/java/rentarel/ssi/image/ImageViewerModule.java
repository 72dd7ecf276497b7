/*
 * Sets up the image viewer module. A static block configures the JAI tile size and cache and opens
 * the preferences node. load starts a Tcl thread, registers the OpenImage command and opens a
 * socket server. visualize builds the single display, its open action, its menu items and the
 * DisplayImage command. visualize also stores the display and visualization in static fields,
 * which createOpenImageAction and the regression loop read, so those only reach a real display
 * after visualize has run. Static helpers find the default image and reflection directories, first
 * in the application variables map and then in preferences.
 */
package rentarel.ssi.image;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.media.jai.JAI;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ApplicationVariablesMap;
import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.comm.ConnectionArrayHandler;
import rentarel.ssi.core.comm.SocketConnectionArray;
import rentarel.ssi.core.comm.TextReader;
import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.swing.toolbar.DefaultToolBarOrganizer;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.CommandLine;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;
import rentarel.ssi.core.util.Version;
import rentarel.ssi.explorer.DataExplorerModule;
import rentarel.ssi.image.prefs.JPreferences;
import rentarel.ssi.image.tools.CalibrationTool;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class ImageViewerModule extends Module implements Visual
{
	private static final String VERSION = Version.getVersion("ImageViewer.version");
	private static final String BUILD_ID =  Version.getVersion("ImageViewer.build.id");

	private static final Logger LOGGER = Logger.getLogger(ImageViewerModule.class);
	
	public static final String DEFAULT_DISPLAY_NAME = "Image";
	public static final String TCL_THREAD_NAME = "ImageViewer";

	private static final Preferences prefs;
	private static boolean defaultDirectoryInitialized;
	
	static 
	{
		// 128 x 128 tiles with a 32 MB tile cache
		JAI.setDefaultTileSize(new Dimension(128,128));
		// The cache holds 33554432 bytes, so the log line below reports 33 Mb because it divides
		// by 1000000 rather than 1048576.
		JAI.getDefaultInstance().setTileCache(JAI.createTileCache(32L * 1024 * 1024));
		if(JAI.getDefaultInstance().getTileCache() != null)
			LOGGER.info("Tile cache size is " + 
						(JAI.getDefaultInstance().getTileCache().getMemoryCapacity() / 1000000) +
						" Mb");

		Preferences p = Preferences.userNodeForPackage(ImageViewerModule.class);
		// Child node shared by every preference read and write in this class and handed out by
		// getPrefs.
		prefs = p.node("ImageViewer");
		
		// Cleared at class load, so a directory stored in preferences by an earlier run is ignored
		// until setDefaultDirectory is called in this process.
		defaultDirectoryInitialized = false;
	}

    public static Preferences getPrefs() {
	    return prefs;
    }
    
    /**
     * Checks in order: a File stored under the sample image key in the global map, skipping any
     * other value type; then the openimagedirectory preference, with "." as fallback, once
     * setDefaultDirectory has run; otherwise the working directory module's directory.
     */
    public static File getDefaultDirectory() {
		if (globalMap.containsKey(SAMPLE_IMAGE_DIR_KEY)) {
			Object o = globalMap.get(SAMPLE_IMAGE_DIR_KEY);
			if (o instanceof File) 
				return (File) o;
		}
		if (defaultDirectoryInitialized)
			return new File(prefs.get("openimagedirectory", "."));
		else
			return WorkingDirectoryModule.getInstance().getWorkingDirectory();
    }

    /**
     * Enables the preference for getDefaultDirectory and stores the absolute path, so a relative
     * File is resolved against the current working directory at this point.
     */
    public static void setDefaultDirectory(File f) {
    	defaultDirectoryInitialized = true;
	    prefs.put("openimagedirectory", f.getAbsolutePath());
    }

    /**
     * Same map lookup as getDefaultDirectory for the processing key, but with no session flag: the
     * stored preference, or "." when there is none, is used straight away.
     */
    public static File getDefaultReflnDirectory() {
		if (globalMap.containsKey(SAMPLE_PROCESSING_DIR_KEY)) {
			Object o = globalMap.get(SAMPLE_PROCESSING_DIR_KEY);
			if (o instanceof File) 
				return (File) o;
		}
	    return new File(prefs.get("openreflndirectory", "."));
    }
    
    public static void setDefaultReflnDirectory(File f) {
	    prefs.put("openreflndirectory", f.getAbsolutePath());
    }
    
    private final static Map globalMap = ApplicationVariablesMap.instance(); 
    private static final String SAMPLE_IMAGE_DIR_KEY = "${SAMPLE_IMAGE_DIR}";
	private static final String SAMPLE_PROCESSING_DIR_KEY = "${SAMPLE_PROCESSING_DIR}";
	
    /**
     * Both are set by visualize and stay null until then.
     */
    private static Displayable staticDisplayable = null;
    private static Visualization staticVis = null;
    
    /**
     * Before visualize has stored a display, this returns a placeholder named "Open image" whose
     * action does nothing, so callers such as the file info panel can still build a button.
     */
    static Action createOpenImageAction(File defaultImageDir)
    {
    	if (staticVis != null) {
    		return new OpenImageAction(staticVis.getParentFrame(), staticDisplayable, staticVis, defaultImageDir);

    	} else {
    		return new AbstractAction("Open image") {
    			public void actionPerformed(ActionEvent e)
    			{
    			}
    		};
    	}
    }
	
	private Visualization vis = null;
	private TclThread tclThread = null;
	private boolean calibrate = false;
	private File regressionDir = null;

	public ImageViewerModule()
	{
		super("Image Viewer");
	}

	/**
	 * Accepts a -calibrate switch and a -imageregression option with one directory argument; a
	 * parse failure is rethrown as ModuleLoadException with the cause kept.
	 */
	public CommandLine parseCommandLine(String[] args) throws ModuleLoadException
	{
		CommandLineOptions options = new CommandLineOptions();
		options.addSwitch("-calibrate", "Calibrate using CCD images");
		options.addOption("-imageregression","dir", "Image regression test");

		try
		{
			return options.parse(args);
		}
		catch (CommandLineException e)
		{
			throw new ModuleLoadException("Unabled to load module " + 
										this.getClass(), e);
		}
	}
	
	@Override
	public void load(final ModuleContext context)
	{
		super.load(context);
		
		// The Tcl thread is started before the command line is parsed, so it is already running if
		// parsing throws.
		tclThread = new TclThread("Image viewer");
		tclThread.start();
		CommandLine line = parseCommandLine(context.getCommandLine());

		calibrate = line.isSwitched("-calibrate");
		if (line.isSwitched("-imageregression"))
			regressionDir = new File(line.getString("-imageregression", 0));
		
		OpenImageCommand openImageCommand = new OpenImageCommand();
		tclThread.createCommand("OpenImage", openImageCommand);

		// Listens on port 6439; the helper instance is not stored, and its socket array and
		// listener threads do the work.
		new ServerHelper(tclThread, 6439);
		
		DataExplorerModule.getInstance().addDataType(ImageNode.createDataType());
	}
	
	public void visualize(Visualization vis)
	{
		this.vis = vis;
		
		final CompositeToolBarOrganizer toolbarOrganizer = CompositeToolBarOrganizer.create();
		
		final SingleDisplay singleDisplay = new SingleDisplay(toolbarOrganizer);
		this.vis.registerView(singleDisplay);
		// Published for createOpenImageAction and regression, which reach the display through
		// these statics.
		staticDisplayable = singleDisplay;
		staticVis = this.vis;
		
		Action openImageAction =
		    new OpenImageAction(vis.getParentFrame(), singleDisplay, vis);
		
		toolbarOrganizer.add(0, new DefaultToolBarOrganizer(new Action[] { openImageAction }));
		
		vis.add(new JMenuItem(openImageAction), "/File.abOpen/Open.alpha");
		
		// DisplayImage needs this display, so it is registered here, while OpenImage is registered
		// earlier in load.
		DisplayImageCommand displayImageCommand = new DisplayImageCommand(singleDisplay);
		tclThread.createCommand("DisplayImage", displayImageCommand);
		
		vis.addOptions(createOptions());

		// The calibration menu exists only with -calibrate, and each selection opens a new frame.
		if(calibrate)
		{
			final JMenuItem menuItem = new JMenuItem("Calibration for CCD Image");
			
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					openCalibration();
				}
			});

			vis.add(menuItem, "/Tools");
		}


		if (regressionDir != null)
		{
			// Runs on its own thread because regression sleeps and blocks on standard input; the
			// start itself is queued on the Swing event thread.
			final Thread thread = new Thread("Image regression test") {
				public void run()
				{
					regression(regressionDir);
				}
			};
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					thread.start();
				}});
		}
	}
	
	/**
	 * Shows each non-directory file in dir through the static display, 2000 ms apart, and repeats
	 * the same listing again and again. i counts displays across passes, so the log shows a
	 * running 1-based count: the third file of the second pass over four files logs 7.
	 */
	private void regression(File dir)
	{
		File files[] = dir.listFiles();

		int i = 0;
		while(true)
		{
			for(int j = 0; j < files.length; j++)
			{
				if(files[j].isDirectory())
					continue;
				
				LOGGER.info("Displaying " + (i + 1) + ": " + files[j]);
				try
				{
					staticDisplayable.display(files[j]);
				}
				catch (IOException e)
				{
					// A display failure is only printed, and the loop moves on to the next file.
					System.err.println("Failed to display " + files[j].getName());
				}
				
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// Only after the first displayed file does the loop wait for a byte on standard
				// input, giving time to record a baseline; i never returns to 0.
				if(i == 0)
				{
					try
					{
						System.out.println("Awaiting user input to continue after obtaining baseline");
						System.in.read();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				i++;
			}
			
		}
	}

	/**
	 * Builds a separate frame with its own toolbar and display, independent of the main view.
	 */
	private void openCalibration()
	{
		JFrame calibrationFrame = new JFrame();
		calibrationFrame.setTitle("ImageViewer [CCD Calibration Tool]");
		
		CompositeToolBarOrganizer toolbarOrganizer = CompositeToolBarOrganizer.create();
		final SingleDisplay calibrationImagePanel = new SingleDisplay(toolbarOrganizer);
		calibrationImagePanel.setToolBarVisible(true);
		
		Action openImage = new OpenImageAction(calibrationFrame, calibrationImagePanel);
		toolbarOrganizer.add(0, new DefaultToolBarOrganizer(new Action[] { openImage }));

		final ImageHelper helper = calibrationImagePanel.getHelper();

		final CalibrationTool calibrationTool = new CalibrationTool();
		
		// Every change reported by the helper removes and re-adds the calibration tool, so the
		// tool is attached again whenever the display's state changes, such as after opening a new
		// image.
		helper.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				helper.removeTool(calibrationTool);
				helper.addTool(calibrationTool);
			}});
		
		calibrationFrame.getContentPane().add(calibrationImagePanel);
		calibrationFrame.pack();
		calibrationFrame.setVisible(true);
		// The size is set after pack, so the frame ends at 800 by 600 whatever the packed size
		// was, and centring comes last so it uses that final size.
		calibrationFrame.setSize(800, 600);
		calibrationFrame.setLocationRelativeTo(null);
	}
	
	private OptionSet createOptions()
	{
		new LinkedList();
	
		return new JPreferences();
	}

	/**
	 * Accepts socket clients on a port and passes each line that is a viewer command to the Tcl
	 * thread.
	 */
	public static class ServerHelper
	{
		private final SocketConnectionArray socketArray;
		private final TclThread tclThread;
		
		/**
		 * Created before the constructor body runs, but it reads socketArray and tclThread only
		 * when a connection arrives, and start is called after both are assigned.
		 */
		private final ConnectionArrayHandler handler = new ConnectionArrayHandler()
		{
			public void connectionCreated(final int id)
			{
				try
		        {
			        LOGGER.info("Accepted client " + id);
			        final InputStream input = socketArray.getInputStream(id);
			        final TextReader reader = new TextReader(input);
				    // One thread per connection reads lines until end of stream.
				    new Thread("ImageViewer server listener")
			        {
			        	public void run()
			        	{
			        		
			                try
                            {
                                String line;
                                while ((line = reader.readLine()) != null)
                                {
                                	// Only the viewer's own commands are run, each word as sent: the message is
                                	// read as a Tcl list, so no $ or [ ] in it is substituted, and evaluated in
                                	// that list's quoted form.
                                	try
                                	{
                                		TclObject command = TclString.newInstance(line);
                                		// Splitting throws TclException for text that is not a
                                		// well-formed list, such as an unmatched brace. That case,
                                		// an empty line and any other first word all reach the
                                		// warning below.
                                		TclObject[] words = TclList.getElements(null, command);
                                		if (words.length > 0 && (words[0].toString().equals("DisplayImage")
                                				|| words[0].toString().equals("OpenImage")))
                                		{
                                			// Drops the received text, so toString rebuilds the
                                			// string from the parsed elements.
                                			command.invalidateStringRep();
                                			tclThread.eval(command.toString(), input);
                                			continue;
                                		}
                                	}
                                	catch (TclException e)
                                	{
                                	}
                                	LOGGER.warn("Connection " + id + " sent no viewer command, ignored: " + line);
                                }
                            }
                            catch (IOException e)
                            {
                            	// A read error is treated as the client closing, and the listener
                            	// thread ends.
                            	LOGGER.info("Connection " + id + " closed.");
                            }
			        	}
			        }.start();
		        }
		        catch (IOException e)
		        {
		        	LOGGER.warn("Failed to get input stream from socket.  Closing socket " + id);
			        // Without an input stream the connection is useless, so it is closed right
			        // away.
			        socketArray.closeConnection(id);
		        }
			}
		};
		
		/**
		 * A failure to start listening is only logged, so the viewer carries on without the
		 * server.
		 */
		public ServerHelper(TclThread tclThread, int port)
		{
			this.tclThread = tclThread;
		    socketArray = new SocketConnectionArray(handler, port);
		    
		    try
            {
	            socketArray.start();
	            LOGGER.info("Listening for clients on port " + port + ".");
            }
            catch (IOException e)
            {
            	LOGGER.warn("Failed to listen for clients.");
            }
		}
	}	
}

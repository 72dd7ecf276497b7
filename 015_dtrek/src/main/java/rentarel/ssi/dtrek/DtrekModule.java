/*
 * Sets up the jdtprocess module around one shared DtrekProxy. The constructor opens a socket
 * server that receives Tcl-formatted messages naming an image and a reflection file and passes
 * them to the processed-images view. load registers the d*TREK recipe steps and a Tcl command for
 * each DtProcess. It also listens on the proxy to follow the working directory and to record the
 * output header of each successful run. visualize then builds the views, welcome page and log
 * listeners, using the workingDir created in load, so load must run first. imageUpdate stays null
 * until visualize runs, so socket messages arriving earlier are ignored.
 */
package rentarel.ssi.dtrek;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import rentarel.ssi.core.Main;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationDecorator;
import rentarel.ssi.core.WelcomePane;
import rentarel.ssi.core.comm.AsyncServerSocket;
import rentarel.ssi.core.comm.AsyncSocket;
import rentarel.ssi.core.comm.AsyncSocketHandler;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.corex.recipe.RecipeManager;
import rentarel.ssi.corex.recipe.RegisteredSteps;
import rentarel.ssi.corex.recipe.swing.OpenRecipeAction;
import rentarel.ssi.dtrek.checkrank.CheckRank;
import rentarel.ssi.dtrek.find.Find;
import rentarel.ssi.dtrek.find.FindImageUpdate;
import rentarel.ssi.dtrek.find.FindSpotsImageTool;
import rentarel.ssi.dtrek.index.Index;
import rentarel.ssi.dtrek.index.JIndexPrompt;
import rentarel.ssi.dtrek.integrate.Integrate;
import rentarel.ssi.dtrek.integrate.IntegrateImageUpdate;
import rentarel.ssi.dtrek.jdtplot.JDtPlotView;
import rentarel.ssi.dtrek.laue.LaueCheck;
import rentarel.ssi.dtrek.laue.LauePrompt;
import rentarel.ssi.dtrek.predict.Predict;
import rentarel.ssi.dtrek.predict.PredictImageUpdate;
import rentarel.ssi.dtrek.ranker.Ranker;
import rentarel.ssi.dtrek.refine.Refine;
import rentarel.ssi.dtrek.refine.RefineImageUpdate;
import rentarel.ssi.dtrek.scaleaverage.ScaleAverage;
import rentarel.ssi.dtrek.spacegroup.SpaceGroupCheck;
import rentarel.ssi.dtrek.spacegroup.SpaceGroupPrompt;
import rentarel.ssi.dtrek.strategy.Strategy;
import rentarel.ssi.dtrek.swing.JLog;
import rentarel.ssi.dtrek.swing.JProcessedImages;
import rentarel.ssi.dtrek.swing.JProcessingHistory;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.tools.ImageTool;
import rentarel.ssi.image.tools.ImageToolFactory;
import rentarel.ssi.imageio.SsiMetadata;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.singlextal.ProcessingModule;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;
import rentarel.ssi.singlextal.sample.swing.NewSampleAction;

/**
 * The jdtprocess application. Processes diffraction frames using d*TREK.
 */
public class DtrekModule extends ProcessingModule implements Visual {
    
    /**
     * Serves both as the module name and as the key for the sample directory fetched at the end of
     * load.
     */
    public static final String MODULE_NAME = "jdtprocess";

    static {
        // Runs once when the class loads. The factory ignores the header and calculator and
        // returns a fresh FindSpotsImageTool on each call.
        SsiMetadata.addImageToolPlugin(
            new ImageToolFactory() {
                public ImageTool[] createImageTools(
                        DtHeader header, IntensityCalculator calculator) {
                    return new ImageTool[]{ new FindSpotsImageTool() };
                }
            }
        );
    }

    private static final String IMAGE_DIR_KEY = "imageDirectory";
    private static final String WORKING_DIR_KEY = "workingDirectory";

    //Define various loggers for use in the DtrekModule.
    public static final Preferences NON_APP_PREFS =
        PrefProfile.root().node("d*TREK");
    /**
     * Named after the package, so in log4j's hierarchy loggers of classes in this package inherit
     * its settings.
     */
    private static final Logger DT_LOGGER =
        Logger.getLogger(DtrekModule.class.getPackage().getName());
    private static final Logger LOGGER = Logger.getLogger(DtrekModule.class);

    public static SampleDirectory getSampleDirectory() {
        // The module works with the single sample directory held by RegisteredSampleDirectories.
        return RegisteredSampleDirectories.instance().getSingleton();
    }

    public static void main(String[] args) {
        Main.main(args);
    }

    /**
     * TCP port on which the constructor's server socket listens for image-update messages.
     */
    public static final int DTREK_PORT = 3780;

    /**
     * This is the same proxy handed to the DtrekCommand built in register, so listeners added here
     * hear runs started from Tcl.
     */
    private final DtrekProxy proxy = DtrekStep.PROXY;

    /**
     * Created in load from the log.dir property, moved to each process's directory on start, and
     * shown by JLog.
     */
    private MutableDirectory workingDir;


    private TclThread tclThread;

    private final FileAppender logAppender = new FileAppender();
    /**
     * Null until visualizeImpl runs; the socket handler checks for null before displaying.
     */
    private JProcessedImages imageUpdate;

    public DtrekModule() {
        super(MODULE_NAME);
        AsyncSocketHandler handler = new AsyncSocketHandler() {
            public void socketClosed(AsyncSocket s) {
            }

            // Each message is parsed as Tcl name/value pairs, and its Image and ReflnFile values
            // become the files to display. A parse error is printed and the message is dropped.
            public void socketDataReady(AsyncSocket s, String data) {
                try {
                    TclParams params = new TclParams(data);
                    if (imageUpdate != null) {
                        File image = new File(params.getString("Image"));
                        File reflections = new File(params.getString("ReflnFile"));
                        imageUpdate.displayLater(image, reflections);
                    }
                } catch (TclParseException ex) {
                    ex.printStackTrace();
                }
            }

            // Each accepted connection is wrapped in an AsyncSocket that reports to this same
            // handler. The method returns true once the socket is wrapped and false if wrapping
            // throws.
            public boolean socketConnected(
                    AsyncServerSocket ass, Socket s) {
                try {
                    new AsyncSocket(this, s, '\0');
                    return true;
                } catch (IOException ex) {
                    return false;
                }
            }
        };
        try {
            // If the port cannot be bound, the error is only printed, and the module carries on
            // without image updates.
            new AsyncServerSocket(handler, DTREK_PORT);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void load(ModuleContext context) {
        super.load(context);

        // All steps are grouped under "d*TREK"; Strategy alone gets the extra "strategy" argument.
        RegisteredSteps steps = RegisteredSteps.instance();
        steps.registerStep(Find.class, "d*TREK");
        steps.registerStep(Index.class, "d*TREK");
        steps.registerStep(Refine.class, "d*TREK");
        steps.registerStep(Predict.class, "d*TREK");
        steps.registerStep(Ranker.class, "d*TREK");
        steps.registerStep(CheckRank.class, "d*TREK");
        steps.registerStep(Strategy.class, "d*TREK", "strategy");
        steps.registerStep(Integrate.class, "d*TREK");
        steps.registerStep(ScaleAverage.class, "d*TREK");
        steps.registerStep(LaueCheck.class, "d*TREK");
        steps.registerStep(SpaceGroupCheck.class, "d*TREK");

        tclThread = TclThread.getInstance("d*TREK");
        register(tclThread);

        // Until the first process starts, the working directory shown is the log directory given
        // by the log.dir system property.
        String logDir = System.getProperty("log.dir");
        workingDir = new MutableDirectory(new File(logDir));

        proxy.addDtrekListener(
            new DtrekListener() {
                public void processStarted(DtrekEvent event) {
                    // Keeps workingDir pointed at the directory of the latest run, so JLog follows
                    // it.
                    workingDir.set(event.getWorkingDirectory());
                }

                public void processFinished(DtrekEvent event) {
                    //Set the path to the current header file.
                    if (event.getExitValue() == 0) {
                        Sample sample = getSampleDirectory().getSample();
                        if (sample != null) {
                            ProcessingDirectory dir = sample.getCurrentProcessingDirectory();
                            String head = event.getExe().getOutputFilename();
                            if (dir != null && head != null) {
                                dir.setProperty("d*TREK header", head);
                            }
                        }
                    }
                }
            });

        // Called only for its effect on the registry; the returned directory is not kept.
        RegisteredSampleDirectories.instance().get(MODULE_NAME);
    }

    public void register(TclThread tclThread) {
        // One command object serves every name registered below and branches on the invoked name.
        final DtrekCommand command = new DtrekCommand(proxy);
        DtProcess[] dtProcesses = DtProcess.all();

        for (int i = 0 ; i < dtProcesses.length ; ++i) {
            // Each known DtProcess name, such as dtindex, becomes a Tcl command that runs that
            // executable.
            tclThread.createCommand(dtProcesses[i].getName(), command);
        }

        tclThread.createCommand("dtsetworkingdir", command);
        tclThread.createCommand("dtpurge", new DtPurgeBackupsCommand());
        tclThread.createCommand("dtimg2head", new ImageToHeaderCommand());
    }

    public void visualize(final Visualization visualization) {
        // isAvailable tries to launch dtfind. If that fails, only an error message is dispatched
        // and no views are built.
        if (proxy.isAvailable()) {
            visualizeImpl(visualization);
        } else {
            Status.dispatchMessage(
                "d*TREK was not found.  It must be installed before processing " +
                "features will not be available.", "Error");
        }
    }
    
    public boolean supportsStrategy() {
        return true;
    }
    
    public boolean supportsRanking() {
        return false;
    }

    private void visualizeImpl(final Visualization visualization) {

        // The prompts listen to the shared proxy and use the main frame as their dialog parent.
        JIndexPrompt.listen(proxy, visualization.getParentFrame());
        LauePrompt.listen(proxy, visualization.getParentFrame());
        SpaceGroupPrompt.listen(proxy, visualization.getParentFrame());

        JView view = new JView("jdtprocess Output");
        final JLog log;
        // Assigning imageUpdate here enables the socket handler's display path. The find, refine,
        // predict and integrate updates all draw into this one view.
        imageUpdate = new JProcessedImages();
        FindImageUpdate.init(imageUpdate);
        RefineImageUpdate.init(imageUpdate);
        PredictImageUpdate.init(imageUpdate);
        IntegrateImageUpdate.init(proxy, imageUpdate);

        final JProcessingHistory summaryView = new JProcessingHistory();

        visualization.registerView(imageUpdate);
        visualization.registerView(summaryView);
        visualization.registerView(JDtPlotView.instance());

        //Set the welcome page
        final String baseURL = "rentarel.ssi.dtrek";
        // Each link target is baseURL plus a suffix that matches a callback key registered below.
        String welcome =
            "<html><font size=+2 face=\"arial\"><b>Welcome to StructureStudio!</font></b>" +
            "<br><br><font size=+1 face=\"arial\">To collect and/or process diffraction " +
            "images you should first <a href=\"" + baseURL + ".CreateSample\">create a sample</a>.  This keeps track of where your " +
            "images and processing results reside." +
            "<br><br>Diffraction images are processed using a recipe.  <a href=\"" +
            baseURL + ".OpenRecipe\">Open a recipe</a> and click the \"Run\" button " +
            "to start processing.</font></html>";
        final WelcomePane welcomePane = WelcomePane.instance();
        welcomePane.putPage(baseURL + ".welcome", welcome);
        welcomePane.putCallback(baseURL + ".CreateSample",
                new Runnable() {
                public void run() {
                    NewSampleAction.newSample(visualization.getParentFrame());
                }
            });
        welcomePane.putCallback(baseURL + ".OpenRecipe",
                new Runnable() {
                public void run() {
                    // Recipes are opened through the default RecipeManager instance.
                    OpenRecipeAction.open(visualization.getParentFrame(), RecipeManager.defaultInstance());
                }
            });
        welcomePane.showPage(baseURL + ".welcome");

        LogWriter listener = new LogWriter();
        proxy.addDtrekListener(listener);

        // Uses the workingDir created in load, so load must already have run.
        log = new JLog(workingDir);
        proxy.addDtrekListener(log);
        visualization.registerView(log);

        //File | Open | Open...
        visualization.add(JDtPlotView.createOpenMenuItem(visualization.getParentFrame()), "/File.abOpen/Open.alpha");
    }
    
    /**
     * Decorator that shows each view inside one fixed container instead of the wrapped
     * visualization's own area.
     */
    private static class StepVisualization extends VisualizationDecorator {
        private final JComponent container;
        
        public StepVisualization(Visualization v, JComponent container) {
            super(v);
            this.container = container;
        }
        
        public boolean showView(JView view) {
            // Removing first means only one view is ever shown. revalidate and repaint make Swing
            // lay out and redraw the changed container.
            container.removeAll();
            container.add(view);
            container.revalidate();
            container.repaint();
            return true;
        }
        
        @Override
        public void dispose() {
            // The container is cleared after the wrapped visualization disposes.
            super.dispose();
            container.removeAll();
        }

        public Visualization decorate(Visualization v) {
            // The new decorator shares this decorator's container, so it shows views in the same
            // place.
            return new StepVisualization(v, container);
        }
    }
}

/*
 * Runs on shared static state. loadAndInitialize starts the camera server, fills the actor
 * configuration, loads both modules on the Swing thread, and blocks until the instrument's
 * initialize handler fires. Every test therefore works on the same instrument and Tcl thread.
 * Tests drive the instrument through Tcl scripts via eval, which waits for the script and the
 * Swing work it queued, or through direct Instrument and Camera calls. Most tests first home the
 * stage because JUnit does not fix test order and earlier tests leave it moved.
 */
package rentarel.ssi.grip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.core.Dependency;
import rentarel.ssi.core.Library;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.ModuleManifest;
import rentarel.ssi.core.Plugin;
import rentarel.ssi.core.PluginVersion;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.tcl.TclThreadEvent;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.HardwareException;
import rentarel.ssi.core.wizard.DefaultWizardModel;
import rentarel.ssi.core.wizard.WizardScreen;
import rentarel.ssi.grip.configure.OrientationScreen;
import rentarel.ssi.grip.configure.StageSerialPortScreen;
import rentarel.ssi.hardware.MicroGlideCommand;
import rentarel.ssi.hardware.camera.CameraManClientConfigScreen;
import rentarel.ssi.hardware.camera.CameraManClientModule;
import rentarel.ssi.robot.configure.RobotSerialPortScreen;
import rentarel.ssi.stubs.cameraman.CameraManServer;

import tcl.lang.TCL;

/**
 * The jobs of the sample robot as a user runs them: the camera client and grip modules loaded
 * from the repository's plugin directories, with the simulated robot, stage and goniometer and
 * the camera server stand-in on a free loopback port. Initialize runs once for all tests. The
 * simulated stage stops one micron short of targets beyond 100 microns.
 */
public class GripJobsTest {

    private static CameraManServer camera;
    private static TclThread tcl;
    private static Instrument inst;
    /**
     * Index 0 is set once the initialize handler has run, and index 1 holds its success flag. The
     * array also serves as the lock and wait monitor between the handler and loadAndInitialize.
     */
    private static final boolean[] initialized = new boolean[2];

    @BeforeClass
    public static void loadAndInitialize() throws Exception {
        // Set before any module is loaded, so the property is already in place when the simulated
        // devices start.
        System.setProperty("gonio.speed", "0");
        // Port 0 lets the camera server bind a free port, which getPort reads back for the
        // configuration.
        camera = new CameraManServer(0);
        Thread server = new Thread() {
            public void run() {
                camera.serve();
            }
        };
        // The thread is a daemon, so the serving loop cannot keep the test JVM running after the
        // tests end.
        server.setDaemon(true);
        server.start();

        // These settings are written into the shared actor configuration before the modules are
        // loaded below.
        Configuration config = ActorUtils.getConfiguration();
        config.set("CameraManAddress", "127.0.0.1");
        config.setInt("CameraManPort", camera.getPort());
        config.setInt("CameraManVersion", 1);
        config.setInt("cameraCount", 1);
        config.setBoolean("zoomEnabled", false);
        config.setInt("robotInstructionDelay", 0);
        config.setInt("stageOffset", 0);
        config.setInt("phiOrientation", 1);
        ActorUtils.getRobotStateConfiguration().set("mountedSample0", "");

        final ModuleManager mm = new ModuleManager();
        mm.setCommandLine(new String[] {"-simrobot", "-simstage", "-simgonio"});
        final GripModule grip = new GripModule();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Loading runs on the event thread, with the camera client loaded before grip.
                mm.load(new CameraManClientModule(), plugin("cameraman"));
                mm.load(grip, plugin("grip"));
            }
        });
        tcl = TclThread.getDefaultInstance();
        inst = grip.getCurrentInstrument();
        // The Crystal View's overlays, made as visualize makes them.
        tcl.createCommand("Draw", new DrawCommand(new JCameraPanel[] {new JCameraPanel(inst.getCamera(0))}));

        inst.initialize(true, true, true, true, new CompletionHandler() {
            public void executionComplete(boolean success) {
                synchronized (initialized) {
                    initialized[0] = true;
                    initialized[1] = success;
                    initialized.notifyAll();
                }
            }
        });
        // Waits at most about 30 seconds, waking on notify or once a second. On timeout
        // initialized[0] stays false, and initializeBringsUpEveryDevice then fails on
        // initialized[1].
        synchronized (initialized) {
            long end = System.currentTimeMillis() + 30000;
            while (!initialized[0] && System.currentTimeMillis() < end) {
                initialized.wait(1000);
            }
        }
        // Lets Swing work queued during initialization finish before any test runs.
        flushEvents();
    }

    @AfterClass
    public static void stopCamera() throws Exception {
        camera.close();
    }

    @Test
    public void initializeBringsUpEveryDevice() {
        assertTrue(initialized[1]);
        assertTrue(inst.isRobotInitialized());
        assertTrue(inst.isStageInitialized());
        assertTrue(inst.isGonioInitialized());
        Camera a = inst.getCamera(0);
        // The beam centre's x, 320, is half the 640-pixel image width checked below.
        assertEquals(320.0, a.getBeamCenterX(), 0);
        assertEquals(240.0, a.getBeamCenterY(), 0);
        assertEquals(640, a.getImage().getWidth(null));
    }

    @Test
    public void mountRefusesTheMountedSampleAndDismountPutsItBack() throws Exception {
        Position position = new Position(2, 3);
        // Position 2_3 in the script names the same sample as new Position(2, 3).
        assertEquals(TclThreadEvent.OK, eval("Mount Position = 2_3").getCompletionCode());
        assertEquals(position, inst.getMountedPosition());

        // A second mount of the mounted position must fail with a message and leave the mounted
        // position unchanged.
        TclEvalEvent again = eval("Mount Position = 2_3");
        assertEquals(TclThreadEvent.ERROR, again.getCompletionCode());
        assertTrue(String.valueOf(again.getResult()).indexOf("already mounted") >= 0);
        assertEquals(position, inst.getMountedPosition());

        assertEquals(TclThreadEvent.OK, eval("Dismount").getCompletionCode());
        assertNull(inst.getMountedPosition());
    }

    @Test
    public void centeringMovesTheLoopOrThePickedPointToTheBeam() throws Exception {
        Camera a = inst.getCamera(0);
        double scale = a.getMicronsPerXPixel();
        // Starts from home, since the tests share one instrument and run in no fixed order.
        eval("Stage Action = Home");
        Image before = a.getImage();

        // Manual: a point picked in the Crystal View.
        a.setPoint(new Point(400, 300));
        // Centering brings the picked point onto the beam centre (320, 240). X gets (320 - 400) *
        // scale = -80 * scale, and Z gets (300 - 240) times the Y scale, each truncated toward
        // zero by the int cast.
        a.centerOnPoint();
        // Runs Tcl update so pending events on the Tcl thread are processed, then eval flushes
        // Swing.
        eval("update");
        assertEquals((int) ((320 - 400) * scale), inst.getX(), 1);
        assertEquals((int) ((300 - 240) * a.getMicronsPerYPixel()), inst.getZ(), 1);
        // A different image object shows that the camera view was refreshed after the move.
        assertTrue(a.getImage() != before);

        // Automatic, with the Center of center.tcl (the simulated devices replace it otherwise).
        eval("Stage Action = Home");
        // Sourcing center.tcl puts the script's Center in place before it is called.
        eval("source {" + new File(pluginDir("grip"), "center.tcl").getPath() + "}");
        TclParams loop = new TclParams(eval("Camera Action = FindLoop Camera = A").getResult());
        int[] center = loop.getIntArray("Center");
        assertEquals(TclThreadEvent.OK, eval("Center Camera = A").getCompletionCode());
        assertEquals((int) ((320 - center[0]) * scale), inst.getX(), 1);
        // Y gets the same horizontal offset times -sin(90 degrees) = -1, so it moves opposite to
        // X. Z allows 2 microns of slack for twice the truncated vertical offset, and phi must
        // stay at 0.
        assertEquals((int) ((320 - center[0]) * -Math.sin(Math.toRadians(90)) * scale), inst.getY(), 1);
        assertEquals(2 * (int) ((center[1] - 240) * a.getMicronsPerYPixel()), inst.getZ(), 2);
        assertEquals(0.0, inst.getPhi(), 0);
    }

    @Test
    public void jogMovesWithinTheStageRangeOnly() throws Exception {
        eval("Stage Action = Home");
        // Y = -200 lies beyond 100 microns, so the simulated stage may stop at -199 and Y is
        // checked within 1. X = 100 is not beyond 100, so it is checked exactly.
        inst.moveIfNeeded(100, -200, 50, 45.0);
        eval("update");
        assertEquals(100, inst.getX());
        assertEquals(-200, inst.getY(), 1);
        assertEquals(50, inst.getZ());
        assertEquals(45.0, inst.getPhi(), 0);

        // A target of 3001 is outside the stage range, so the move fails and X stays at 100.
        TclEvalEvent outside = eval("Stage Action = Move Axis = X Position = 3001");
        assertEquals(TclThreadEvent.ERROR, outside.getCompletionCode());
        assertEquals(100, inst.getX());

        // Homing and setting phi to 0 leave the stage where the other tests expect to find it.
        inst.homeAllAxes();
        inst.movePhi(0);
        eval("update");
        assertEquals(0, inst.getX());
        assertEquals(0, inst.getY());
        assertEquals(0.0, inst.getPhi(), 0);
    }

    @Test
    public void waitReportsABackgroundStageMoveThatFailed() throws Exception {
        // A proxy Stage whose every method throws the same HardwareException, so any call the
        // command makes on it fails.
        Stage failing = (Stage) Proxy.newProxyInstance(Stage.class.getClassLoader(), new Class[] {Stage.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        throw new HardwareException("MicroGlide", "Motion stop signal (#e) not received");
                    }
                });
        tcl.createCommand("FailingStage", new MicroGlideCommand(failing));
        // With Async = 1 the move reports OK at once; the failure surfaces only when Wait is run.
        assertEquals(TclThreadEvent.OK, eval("FailingStage Action = Move Axis = X Position = 50 Async = 1").getCompletionCode());
        TclEvalEvent wait = eval("FailingStage Action = Wait");
        assertEquals(TclThreadEvent.ERROR, wait.getCompletionCode());
        assertTrue(String.valueOf(wait.getResult()).indexOf("not received") >= 0);
    }

    @Test
    public void calibrationTurnsStageTravelIntoMicronsPerPixel() throws Exception {
        Camera a = inst.getCamera(0);
        eval("Stage Action = Home");
        // The point (100, 100) is saved at home. The stage then moves 80 in X and 60 in Z, and the
        // same feature is picked at (120, 115): 80 / 20 = 4 and 60 / 15 = 4 microns per pixel.
        a.setPoint(new Point(100, 100));
        a.savePoint();
        eval("Stage Action = Move Axis = X Position = 80; Stage Action = Move Axis = Z Position = 60");
        a.setPoint(new Point(120, 115));
        a.calibrateMicronsPerPixel(a.getId());
        assertEquals(4.0, a.getMicronsPerXPixel(), 1e-9);
        assertEquals(4.0, a.getMicronsPerYPixel(), 1e-9);
        a.clearPoints();
        assertNull(a.getSavedPoint());
        // The new ratio is also stored in the camera's configuration, not only on the camera
        // object.
        assertNotNull(Camera.createCameraConfiguration(0).peek("micronsPerXPixel"));
    }

    @Test
    public void calibrationOnOnePixelColumnKeepsTheRatio() throws Exception {
        Camera a = inst.getCamera(0);
        eval("Stage Action = Home");
        a.setPoint(new Point(100, 100));
        a.savePoint();
        eval("Stage Action = Move Axis = Z Position = 60");
        // Only Z moved and x stayed at 100, so there is no x pixel change to divide by, and the X
        // ratio must keep its earlier value.
        a.setPoint(new Point(100, 115));
        double before = a.getMicronsPerXPixel();
        a.calibrateMicronsPerPixel(a.getId());
        a.clearPoints();
        assertEquals(before, a.getMicronsPerXPixel(), 1e-9);
    }

    @Test
    public void configureScreensStoreWhatTheInstrumentAndTheCrystalViewRead() throws Exception {
        Configuration config = ActorUtils.getConfiguration();
        try {
            CameraManClientConfigScreen cameraMan = new CameraManClientConfigScreen();
            OrientationScreen orientation = new OrientationScreen();
            // Turning on the first check box of the camera screen must show up as zoom support on
            // the camera once the wizard finishes.
            checkBox(cameraMan).setSelected(true);
            orientation.setPhiOffset(30);
            orientation.setPhiOrientation(-1);
            // finish stores the values of every screen; the serial-port screens are included so
            // that robotSerialPort gets written.
            new DefaultWizardModel(new WizardScreen[] {cameraMan, orientation, new StageSerialPortScreen(),
                    new RobotSerialPortScreen()}).finish();

            assertTrue(inst.getCamera(0).isZoomSupported());
            assertEquals(30, config.getInt("phiOffset", 0));
            assertEquals(-1, config.getInt("phiOrientation", 1));
            assertEquals(camera.getPort(), config.getInt("CameraManPort", 0));
            assertNotNull(config.peek("robotSerialPort"));
        } finally {
            // Restores the values the setup wrote, because later tests share this configuration.
            config.setBoolean("zoomEnabled", false);
            config.setInt("phiOffset", 0);
            config.setInt("phiOrientation", 1);
        }
    }

    /**
     * Looks only at direct children, not inside nested containers, and returns null when there is
     * no check box.
     */
    private static JCheckBox checkBox(Container c) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof JCheckBox) {
                return (JCheckBox) c.getComponent(i);
            }
        }
        return null;
    }

    /** Evaluates a script on the default Tcl thread and waits for it and for the Swing updates it caused. */
    private static TclEvalEvent eval(final String script) throws Exception {
        // Queued at the tail of the Tcl event queue so it runs after any earlier scripts. Once
        // queueEventAndWait returns, the event holds the completion code and result.
        TclEvalEvent event = new TclEvalEvent(tcl, GripJobsTest.class, script);
        tcl.queueEventAndWait(event, TCL.QUEUE_TAIL);
        flushEvents();
        return event;
    }

    private static void flushEvents() throws Exception {
        // Two empty rounds: work posted to the event thread by tasks in the first round is run
        // before the second round returns.
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
    }

    private static File pluginDir(String name) {
        // Plugin directories are resolved from the basedir property into ../plugins, with a _1.0.0
        // suffix on the name.
        return new File(System.getProperty("basedir"), "../plugins/" + name + "_1.0.0");
    }

    private static Plugin plugin(String name) {
        // Describes a version 1.0.0 plugin at that directory with no libraries, dependencies,
        // manifests or string entries and an empty map.
        return new Plugin(name, pluginDir(name), new PluginVersion("1.0.0"), new Library[0], new Dependency[0],
                new ModuleManifest[0], new String[0], new String[0], new String[0], new String[0], new HashMap());
    }
}

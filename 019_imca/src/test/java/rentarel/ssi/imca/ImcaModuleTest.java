/*
 * Loads ImcaModule once for the whole class through a ModuleManager, against an ImcaServer, with a
 * temporary directory as the configuration directory. That directory holds the server's host and
 * port and a permissions file that names the running user as administrator. All tests share the
 * static directory, module and manager, and every scan built by the helper writes its images into
 * that directory, where the assertions look for them. The tests cover the manual control view,
 * stopping in the middle of a schedule, a recipe collect step, a panic abort and reset over a
 * socket, and the robot goniometer plugin.
 */
package rentarel.ssi.imca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import rentarel.ssi.actor.gonio.ReflectionGonio;
import rentarel.ssi.core.Application;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.corex.recipe.StepClassWrapper;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.Utilities;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.singlextal.CollectionAdapter;
import rentarel.ssi.corex.singlextal.CollectionEvent;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.hardware.imgripgonio.IMGripGonioPlugin;
import rentarel.ssi.instrument.CollectStep;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.Source;
import rentarel.ssi.panicserv.PanicServer;
import rentarel.ssi.panicserv.PanicServerModule;
import rentarel.ssi.stubs.imca.ImcaServer;

/**
 * ImcaModule loaded by a module manager, as the program loads it, against the stand-in server.
 */
public class ImcaModuleTest {

  /**
   * Created as a temp file and then turned into a directory; the template path of every scan
   * points here.
   */
  private static File dir;
  private static ImcaServer server;
  private static ImcaModule module;
  private static ModuleManager manager;

  @BeforeClass
  public static void load() throws Exception {
    // createTempFile yields a name no other run is using, and deleting that file then making a
    // directory with the same name leaves an empty directory.
    dir = File.createTempFile("imcamodule", "");
    dir.delete();
    dir.mkdirs();
    // Set before the manager loads the module, so the configuration files written below lie in the
    // directory the property names.
    System.setProperty("config.dir", dir.getPath());
    // Started first, because the Port line written next takes the port the server reports.
    server = new ImcaServer(0, 0.01);
    server.start();
    FileWriter w = new FileWriter(new File(dir, "MSCServDetIMCA.configuration"));
    w.write("Host = 127.0.0.1\nPort = " + server.getPort() + "\n");
    w.close();
    w = new FileWriter(new File(dir, ".permissions"));
    // Makes the user running the tests an administrator; the manual view test needs this to find
    // its Administrator node.
    w.write("administrators = " + System.getProperty("user.name") + "\n");
    w.close();
    manager = new ModuleManager();
    manager.setApplication(new Application("Imca"));
    manager.setCommandLine(new String[0]);
    module = new ImcaModule();
    manager.load(module);
  }

  @AfterClass
  public static void unload() {
    server.stop();
    ImcaInstrumentTest.delete(dir);
  }

  /**
   * Builds a scan of one-degree images from start to end degrees, numbered from start + 1, written
   * through the template in dir. For example, scan("second????.img", 10, 12, 1) numbers its images
   * from 11, so its last image is second0012.img, the file the stop test checks.
   */
  private static Scan scan(String template, int start, int end, double time) {
    Scan scan = module.getInstrument().getScanFactory().createScan();
    scan.setTemplate(ScanTemplate.createFromTemplate(new File(dir, template).getPath()));
    scan.setStartImageNumber(new Integer(start + 1));
    scan.setImageWidth(new BigDecimal(1));
    scan.setImageStep(new BigDecimal(1));
    scan.setStartAngle(new BigDecimal(start));
    scan.setEndAngle(new BigDecimal(end));
    scan.setExpTime(new BigDecimal(time));
    return scan;
  }

  @Test
  public void manualDirectBeamIsOfferedToAdministrators() throws Exception {
    final JComponent[] view = new JComponent[1];
    // The view is built on the event dispatch thread, and invokeAndWait returns only once it
    // exists.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        view[0] = module.createManualCtrlView();
      }
    });
    // The first JTree found depth-first in the view; if there is none, the test fails with a
    // NullPointerException.
    JTree tree = (JTree) find(view[0], JTree.class);
    String nodes = "";
    // Each node's text is appended in brackets in breadth-first order, so the check below needs
    // Manual Direct Beam to be the node visited right after Administrator.
    for (Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration(); e.hasMoreElements();) {
      nodes += "[" + e.nextElement() + "]";
    }
    assertTrue(nodes, nodes.indexOf("[Administrator][Manual Direct Beam]") >= 0);
  }

  /**
   * Depth-first search that returns the first component of the type. Each child is checked, then
   * its descendants, before the next sibling. It returns null when nothing matches, which includes
   * a container with no children.
   */
  private static Component find(Container c, Class type) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      Component found = type.isInstance(child) ? child
          : child instanceof Container ? find((Container) child, type) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void stopAfterImageEndsTheScanAndGoesOnWithTheNext() throws Exception {
    final Instrument instrument = module.getInstrument();
    // Synchronized lists, so the listener and the assertions can use them from different threads.
    final List collected = Collections.synchronizedList(new LinkedList());
    final List complete = Collections.synchronizedList(new LinkedList());
    instrument.addCollectionListener(new CollectionAdapter() {
      public void imageCollected(CollectionEvent e) {
        collected.add(e.getImageFile().getName());
        // Stops after the first image of the first scan; as the assertions show, the schedule
        // still goes on to the second scan.
        if (e.getImageFile().getName().equals("first0001.img")) {
          instrument.stopCollection();
        }
      }

      public void scanCollected(CollectionEvent e) {
        complete.add(Boolean.valueOf(e.isComplete()));
      }
    });
    Schedule schedule = new Schedule();
    // Twenty one-degree images from 0 to 20, so a stop after the first image leaves fewer than
    // twenty; the second scan takes images 11 and 12.
    schedule.add(scan("first????.img", 0, 20, 20));
    schedule.add(scan("second????.img", 10, 12, 1));
    // saved and loaded again as Save... and Load... do
    ByteArrayOutputStream sch = new ByteArrayOutputStream();
    instrument.getScanXmlCodec().toXml(schedule, sch);
    schedule = instrument.getScanXmlCodec().createScheduleFromXML(new ByteArrayInputStream(sch.toByteArray()));

    instrument.collect(schedule);
    // An empty task that returns only after everything queued on the event dispatch thread before
    // it has run, so events delivered there are in before the checks.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

    assertTrue(collected.toString(), collected.size() < 20);
    assertTrue(new File(dir, "second0012.img").exists());
    // The stopped first scan reports incomplete and the second reports complete.
    assertEquals("[false, true]", complete.toString());
    assertEquals(Instrument.IDLE, instrument.getState());
  }

  @Test
  public void collectStepTakesTheRecipeVariables() throws Exception {
    Schedule schedule = new Schedule();
    schedule.add(scan("recipe????.img", 0, 1, 1));
    ByteArrayOutputStream sch = new ByteArrayOutputStream();
    module.getInstrument().getScanXmlCodec().toXml(schedule, sch);

    // A new recipe holding a single CollectStep whose schedule is the XML of the one-image scan
    // above.
    StepWrapper recipe = Utilities.newRecipe(null);
    StepWrapper step = new StepWrapper(StepClassWrapper.valueOf(CollectStep.class), recipe.getRecipeContext());
    recipe.getStepAsRecipe().add(step);
    ((CollectStep) step.getStep()).setScheduleXml(sch.toString());
    // The recipe variables win over the schedule: exposure 7, distance 80 and image name crystal
    // replace the scan's exposure 1 and its recipe template, as the file and header checks below
    // show.
    step.getRecipeVariables().put("${expTime}", new Double(7));
    step.getRecipeVariables().put("${distance}", new Double(80));
    step.getRecipeVariables().put("${imageName}", "crystal");
    recipe.run();

    File image = new File(dir, "crystal0001.img");
    assertTrue(image.exists());
    assertFalse(new File(dir, "recipe0001.img").exists());
    DtHeader header = DtHeader.readHeader(image);
    // The fourth whitespace-separated value of ROTATION must equal the exposure time 7, and the
    // sixth value of CCD_GONIO_VALUES must equal the distance 80.
    assertEquals(7.0, Double.parseDouble(header.get("ROTATION").trim().split("\\s+")[3]), 1e-9);
    assertEquals(80.0, Double.parseDouble(header.get("CCD_GONIO_VALUES").trim().split("\\s+")[5]), 1e-9);
    // the detector and source the viewer's Resolution and Direct Beam tools read, the beam on the detector
    double[] s0 = new Source(header).getS0();
    assertNotNull(new Detector(header).calcDetCoords(new double[] {-s0[0], -s0[1], -s0[2]}, s0));
  }

  /**
   * True when any showing JDialog has the title Abort.
   */
  private static boolean abortDialogShowing() {
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) {
      if (windows[i] instanceof JDialog && windows[i].isShowing() && "Abort".equals(((JDialog) windows[i]).getTitle())) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void panicAbortsCollectionAndResetResumes() throws Exception {
    // AbortConfirm opens a dialog; the panic server's side of the wire is played on its port here
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    final Instrument instrument = module.getInstrument();
    // Bound on the panic server's fixed port, with a backlog of one on the local host address,
    // before the panic module loads, so the module's connection is accepted here.
    ServerSocket panicPort = new ServerSocket(PanicServer.PANIC_SERVER_PORT, 1, InetAddress.getLocalHost());
    try {
      // the panic server module loads after the instrument module, as in the application definition
      manager.load(new PanicServerModule());
      // Blocks until the loaded module connects; the first byte it sends must be the REGISTER
      // code.
      Socket client = panicPort.accept();
      InputStream in = client.getInputStream();
      OutputStream out = client.getOutputStream();
      assertEquals(PanicServer.REGISTER, in.read());

      final JDialog[] abort = new JDialog[1];
      // Window events record the Abort dialog itself, so its layout can still be checked after it
      // has closed and abortDialogShowing no longer finds it.
      Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
        public void eventDispatched(AWTEvent e) {
          if (e.getSource() instanceof JDialog && "Abort".equals(((JDialog) e.getSource()).getTitle())) {
            abort[0] = (JDialog) e.getSource();
          }
        }
      }, AWTEvent.WINDOW_EVENT_MASK);
      final Schedule schedule = new Schedule();
      schedule.add(scan("panic????.img", 0, 50, 10));
      final Exception[] failure = new Exception[1];
      // collect blocks until the schedule ends, so it runs on its own thread, and the exception it
      // throws is kept for the assertion.
      Thread collecting = new Thread() {
        public void run() {
          try {
            instrument.collect(schedule);
          } catch (Exception e) {
            failure[0] = e;
          }
        }
      };
      collecting.start();
      // Gives the 50-image scan time to start before the panic signal and its delimiter are sent.
      Thread.sleep(500);
      out.write(PanicServer.PANIC_SIGNAL);
      out.write(PanicServer.DELIMITER);
      out.flush();
      // Waits at most ten seconds for collect to end.
      collecting.join(10000);
      assertTrue(String.valueOf(failure[0]), failure[0] != null && failure[0].getMessage().indexOf("Aborted") >= 0);
      // the panic's own thread sets Aborted once the interrupted command has returned
      for (int i = 0; i < 100 && instrument.getState() != Instrument.ABORTED; i++) {
        Thread.sleep(50);
      }
      assertEquals(Instrument.ABORTED, instrument.getState());
      // Polls up to 100 times at 50 ms, five seconds in all, for the Abort dialog to close before
      // its layout is checked.
      for (int i = 0; i < 100 && abortDialogShowing(); i++) {
        Thread.sleep(50);
      }
      assertFalse(abortDialogShowing());
      // the dialog had room for its labels
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
      // The first label in the recorded dialog. Its bounds are relative to its parent, so they
      // must fit inside a rectangle at the origin with the parent's size.
      JLabel label = (JLabel) find(abort[0], JLabel.class);
      assertTrue(label.getBounds().toString(), new Rectangle(label.getParent().getSize()).contains(label.getBounds()));

      // The reset code must bring the instrument back to IDLE within five seconds.
      out.write(PanicServer.PANIC_RESET);
      out.write(PanicServer.DELIMITER);
      out.flush();
      for (int i = 0; i < 100 && instrument.getState() != Instrument.IDLE; i++) {
        Thread.sleep(50);
      }
      assertEquals(Instrument.IDLE, instrument.getState());
      schedule.clear();
      schedule.add(scan("resumed????.img", 0, 1, 1));
      // This collect runs on the test thread and must finish, which shows that collection works
      // again after the reset.
      instrument.collect(schedule);
      assertTrue(new File(dir, "resumed0001.img").exists());
      client.close();
    } finally {
      // Closing the listening socket in finally frees the panic port even when an assertion fails.
      panicPort.close();
    }
  }

  @Test
  public void robotGonioPluginMovesTheCrystalGoniometer() throws Exception {
    // The plugin configuration is written before the plugin is created: zero the crystal axes
    // before mounting, and a mount distance of at least 120.
    FileWriter w = new FileWriter(new File(dir, IMGripGonioPlugin.CONFIG_FILE));
    w.write("ZeroCrystalAxesBeforeMount = true\nMountPositionMinDistance = 120\n");
    w.close();
    ReflectionGonio gonio = new ReflectionGonio(new IMGripGonioPlugin());
    GonioState crys = module.getInstrument().getCrysGonio();
    GonioState det = module.getInstrument().getDetGonio();

    // Moving phi through the plugin must show up on the Phi axis of the module's crystal
    // goniometer.
    gonio.performAction("move", new Object[] {"phi", new Double(30)});
    assertEquals(new Double(30), gonio.getState("phi"));
    assertEquals(30.0, crys.getPosition(crys.getGonioConfig().getAxis("Phi")).getPosition().doubleValue(), 1e-9);

    // The mount position sets phi back to 0 and the detector distance to the configured 120.
    gonio.performAction("moveToMountPosition", new Object[0]);
    assertEquals(new Double(0), gonio.getState("phi"));
    assertEquals(120.0, det.getDistancePos().getPosition().doubleValue(), 1e-9);
  }
}

/*
 * Each test gets a fresh temporary directory as config.dir and an ImcaServer on a free port. It
 * also gets an MSCServDetIMCA.configuration in that directory whose Host and Port point at the
 * server. tearDown stops the server and deletes the directory recursively. connect registers the
 * Instrument and InstrumentInfo Tcl commands on the shared default TclThread, backed by one
 * InstrumentCommand, then creates Imca and hands the command Imca's scan codec. eval runs a script
 * on that thread and waits for it. The tests cover goniometer moves, schedule collection, abort
 * and reset, the expose panel's units, and a server that closes its connection.
 */
package rentarel.ssi.imca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.singlextal.CollectionAdapter;
import rentarel.ssi.corex.singlextal.CollectionEvent;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.instrument.AbortConfirm;
import rentarel.ssi.instrument.InstrServerProxy;
import rentarel.ssi.instrument.InstrumentCommand;
import rentarel.ssi.instrument.swing.JExposeAndRead;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.ScanCodec;
import rentarel.ssi.stubs.imca.ImcaServer;

/**
 * The IMCA instrument against the stand-in server, joined as ImcaModule.loadImpl joins it.
 */
public class ImcaInstrumentTest {

  private File dir;
  private ImcaServer server;
  /**
   * Path of the server configuration file, passed to createStandaloneReconnect by each test.
   */
  private String configFile;

  @Before
  public void setUp() throws IOException {
    // Turns a unique temporary file name into a directory by deleting the file and creating a
    // directory there.
    dir = File.createTempFile("imca", "");
    dir.delete();
    dir.mkdirs();
    System.setProperty("config.dir", dir.getPath());
    // Port 0 lets the server choose a free port, read back by getPort for the file below.
    server = new ImcaServer(0, 0.01);
    server.start();
    File config = new File(dir, "MSCServDetIMCA.configuration");
    FileWriter w = new FileWriter(config);
    w.write("Host = 127.0.0.1\nPort = " + server.getPort() + "\n");
    w.close();
    configFile = config.getPath();
  }

  @After
  public void tearDown() {
    server.stop();
    delete(dir);
  }

  /**
   * Children are deleted first because File.delete fails on a non-empty directory. listFiles
   * returns null for a plain file, which the loop condition allows for.
   */
  static void delete(File f) {
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    f.delete();
  }

  /**
   * Both command names map to the same InstrumentCommand. The codec is set after Imca exists
   * because it comes from Imca.
   */
  private Imca connect(InstrServerProxy proxy) throws Exception {
    TclThread thread = TclThread.getDefaultInstance();
    InstrumentCommand command = new InstrumentCommand(proxy);
    thread.createCommand("Instrument", command);
    thread.createCommand("InstrumentInfo", command);
    Imca imca = new Imca("IMCA", proxy, thread);
    command.setCodec(imca.getScanTclCodec());
    return imca;
  }

  /**
   * queueEventAndWait blocks until the Tcl thread has evaluated the script, so the event's result
   * or error can be read at once.
   */
  private TclEvalEvent eval(String script) {
    TclThread thread = TclThread.getDefaultInstance();
    TclEvalEvent event = new TclEvalEvent(thread, this, script);
    thread.queueEventAndWait(event);
    return event;
  }

  @Test
  public void connectsThenFallsBackToOfflineParameters() throws Exception {
    // While connected, the instrument is idle, has three rotation axes, and writes
    // offline.configuration into the config directory.
    Imca online = connect(InstrServerProxy.createStandaloneReconnect("CCDCommandFinished", configFile));
    assertEquals(Instrument.IDLE, online.getState());
    assertEquals(3, online.getCrysGonio().getGonioConfig().getAxes(Axis.ROT).length);
    assertTrue(new File(dir, "offline.configuration").exists());

    // With the server stopped, the offline proxy must rely on the parameters saved above.
    // BigDecimal equality counts scale, so the distance must read exactly 60.0.
    server.stop();
    Imca offline = connect(InstrServerProxy.createOffline());
    assertEquals(new BigDecimal("60.0"), offline.getDetGonio().getDistancePos().getPosition());
  }

  @Test
  public void movesGoniometerAndServerRefusesOutOfRange() throws Exception {
    Imca imca = connect(InstrServerProxy.createStandaloneReconnect("CCDCommandFinished", configFile));
    Axis omega = imca.getCrysGonio().getOmega();
    imca.getCrysGonio().setPosition(omega, new AxisPosition(new BigDecimal(25)));
    assertEquals(25.0, imca.getCrysGonio().getOmegaPos().getPosition().doubleValue(), 1e-9);

    // Asks the server for Omega at 400 synchronously; the server must refuse it and Omega must
    // stay at 25.
    TclEvalEvent e = eval("Instrument CommandOptions = {Async = false} NumCrysRotAxes = 1 "
        + "CrysRotAxisNames = Omega CrysRotAxisPositions = 400 Action = MoveCrys");
    assertTrue(e.hadError());
    assertTrue(e.getErrorMessage(), e.getErrorMessage().indexOf("outside the limits") >= 0);
    assertEquals(25.0, imca.getCrysGonio().getOmegaPos().getPosition().doubleValue(), 1e-9);
  }

  @Test
  public void collectsScheduleIntoImagesTheViewerReads() throws Exception {
    Imca imca = connect(InstrServerProxy.createStandaloneReconnect("CCDCommandFinished", configFile));
    // Synchronized, since the listener may add files from a thread other than the test's.
    final List collected = Collections.synchronizedList(new LinkedList());
    imca.addCollectionListener(new CollectionAdapter() {
      public void imageCollected(CollectionEvent e) {
        collected.add(e.getImageFile());
      }
    });
    Scan scan = imca.getScanFactory().createScan();
    // Four question marks give four-digit numbers. Starting at 1 with width and step 1 from 0 to 2
    // degrees, the scan yields two images, test0001.img and test0002.img.
    scan.setTemplate(ScanTemplate.createFromTemplate(new File(dir, "test????.img").getPath()));
    scan.setStartImageNumber(new Integer(1));
    scan.setImageWidth(new BigDecimal(1));
    scan.setImageStep(new BigDecimal(1));
    scan.setStartAngle(new BigDecimal(0));
    scan.setEndAngle(new BigDecimal(2));
    scan.setExpTime(new BigDecimal(1));
    Schedule schedule = new Schedule();
    schedule.add(scan);

    imca.collect(schedule);
    // Waits for tasks queued on the event-dispatch thread, so listener calls posted there are
    // counted.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

    File second = new File(dir, "test0002.img");
    assertEquals(2, collected.size());
    assertEquals(second, collected.get(1));
    // The second image's header must decode to a scan of two images, so the header carries the
    // whole scan.
    Scan loaded = ScanCodec.create(DtHeader.readHeader(second));
    assertEquals(2, loaded.getNumImages().intValue());
    // the scan goes out as Energy = 12398.4186 (1 Å) in the default unit, eV
    assertEquals(1.0, Double.parseDouble(DtHeader.readHeader(second).get("SCAN_WAVELENGTH")), 1e-4);
    assertEquals(Instrument.IDLE, imca.getState());
  }

  @Test
  public void abortStopsCollectionUntilReset() throws Exception {
    // Fifty one-degree images of 10 seconds each keep the collection running long enough to abort
    // it after 500 ms.
    final Imca imca = connect(InstrServerProxy.createStandaloneReconnect("CCDCommandFinished", configFile));
    Scan scan = imca.getScanFactory().createScan();
    scan.setTemplate(ScanTemplate.createFromTemplate(new File(dir, "abort????.img").getPath()));
    scan.setImageWidth(new BigDecimal(1));
    scan.setImageStep(new BigDecimal(1));
    scan.setStartAngle(new BigDecimal(0));
    scan.setEndAngle(new BigDecimal(50));
    scan.setExpTime(new BigDecimal(10));
    final Schedule schedule = new Schedule();
    schedule.add(scan);
    final Exception[] failure = new Exception[1];
    // collect blocks, so it runs on its own thread; the array carries its exception back to the
    // test thread.
    Thread collecting = new Thread() {
      public void run() {
        try {
          imca.collect(schedule);
        } catch (Exception e) {
          failure[0] = e;
        }
      }
    };
    collecting.start();
    Thread.sleep(500);
    imca.abort();
    // Waits at most 10 seconds, so a collection that does not stop cannot hang the test.
    collecting.join(10000);
    assertTrue(failure[0] != null && failure[0].getMessage().indexOf("Aborted") >= 0);
    assertEquals(Instrument.ABORTED, imca.getState());
    // No file named abort0050.img exists, so the collection stopped before reaching that image.
    assertTrue(new File(dir, "abort0050.img").exists() == false);

    // While aborted, commands are answered with Ignored. After resetAbort the same command returns
    // positions.
    TclEvalEvent ignored = eval("Instrument Action = GetDirectBeam");
    assertTrue(ignored.getResultString().indexOf("Ignored") >= 0);
    imca.resetAbort();
    assertEquals(Instrument.IDLE, imca.getState());
    TclEvalEvent answered = eval("Instrument Action = GetDirectBeam");
    assertTrue(answered.getResultString().indexOf("Positions") >= 0);
  }

  /**
   * Depth-first search for the first component of the given type, matching button text only when
   * text is not null. The cast to AbstractButton is used only for types that have button text.
   */
  private static Component find(Container c, Class type, String text) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
        return child;
      }
      if (child instanceof Container) {
        Component found = find((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void exposeAndReadSendsMinutesAsSeconds() throws Exception {
    final Imca imca = connect(InstrServerProxy.createStandaloneReconnect("CCDCommandFinished", configFile));
    // Braces quote the path for Tcl, so a path with spaces stays one word; the exposure then lands
    // in the test directory.
    eval("Instrument Action = ChangeWorkingDirectory Directory = {" + dir + "}");
    SwingUtilities.invokeAndWait(new Runnable() {
      // The panel is built and driven on the event-dispatch thread: two minutes entered, then the
      // button clicked.
      public void run() {
        JExposeAndRead panel = new JExposeAndRead(imca, imca.getBinModes());
        ((JComboBox) find(panel, JComboBox.class, null)).setSelectedItem(Units.MINUTES);
        ((JDoubleField) find(panel, JDoubleField.class, null)).setText("2");
        ((AbstractButton) find(panel, AbstractButton.class, "Expose and read")).doClick();
      }
    });
    File image = new File(dir, "expose_0001.img");
    // Polls up to 100 times 50 ms, five seconds in all, for the image. The extra 200 ms gives the
    // header time to be written before it is read.
    for (int i = 0; i < 100 && !image.exists(); i++) {
      Thread.sleep(50);
    }
    Thread.sleep(200);
    String[] rotation = DtHeader.readHeader(image).get("ROTATION").trim().split("\\s+");
    // The fourth ROTATION field must be 120, two minutes sent as seconds.
    assertEquals(120.0, Double.parseDouble(rotation[3]), 1e-9);
  }

  @Test
  public void abortDialogClosesWhenAlreadyAborted() throws Exception {
    final Imca imca = connect(InstrServerProxy.createStandaloneReconnect("CCDCommandFinished", configFile));
    // Aborted before the dialog is shown, so the dialog must close by itself. No showing dialog
    // titled Abort may remain, and resetAbort leaves the instrument usable.
    imca.abort();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        AbortConfirm.showDialog(null, imca);
      }
    });
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++) {
      assertFalse(windows[i] instanceof JDialog && windows[i].isShowing() && "Abort".equals(((JDialog) windows[i]).getTitle()));
    }
    imca.resetAbort();
  }

  @Test
  public void deadServerFailsEveryCommandWithoutBlocking() throws Exception {
    // A backlog of 1 lets the proxy connect before accept runs. The connection is then accepted
    // and closed at once, and the listener closed, so the server side is gone.
    ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    final InstrServerProxy proxy = InstrServerProxy.createStandalone("CCDCommandFinished", fake.getLocalPort());
    fake.accept().close();
    fake.close();
    // Sending and then waiting 200 ms gives the proxy time to notice the closed connection before
    // commands are executed.
    proxy.sendImmediately("GetDirectBeam");
    Thread.sleep(200);
    final TclParams command = new TclParams("GetDirectBeam");
    final TclParams[] replies = new TclParams[2];
    // Both commands run on a daemon thread joined with a 5-second cap. The thread must have
    // finished, so neither call blocked, and the second reply must report Failure.
    Thread commands = new Thread() {
      public void run() {
        replies[0] = proxy.execute(command);
        replies[1] = proxy.execute(command);
      }
    };
    commands.setDaemon(true);
    commands.start();
    commands.join(5000);
    assertFalse(commands.isAlive());
    assertEquals("Failure", replies[1].getString("Result"));
  }

  @Test
  public void exposureTimeKeepsItsValueInOtherUnits() throws Exception {
    final Imca imca = connect(InstrServerProxy.createStandaloneReconnect("CCDCommandFinished", configFile));
    final String[] minutes = new String[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        JExposeAndRead panel = new JExposeAndRead(imca, imca.getBinModes());
        JDoubleField field = (JDoubleField) find(panel, JDoubleField.class, null);
        // One is entered before the unit changes; the field's text must then be converted rather
        // than left at 1.
        field.setText("1");
        ((JComboBox) find(panel, JComboBox.class, null)).setSelectedItem(Units.MINUTES);
        minutes[0] = field.getText();
      }
    });
    // Sixty times the minutes text must give 1, so the value entered first stood for one second.
    assertEquals(1.0, 60 * Double.parseDouble(minutes[0]), 1e-9);
  }
}

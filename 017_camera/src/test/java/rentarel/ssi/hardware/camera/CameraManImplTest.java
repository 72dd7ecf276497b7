/*
 * Starts one CameraManServer on a free loopback port in a daemon thread for the whole class and
 * points the shared ActorUtils configuration at it. load then writes the CameraManVersion into
 * that configuration and loads CameraManClientModule through a new ModuleManager. Each test
 * chooses the version it needs, and the value stays in the configuration for later tests. The
 * tests cover requests during an emergency stop, the Abort written first on a panic, byte reads
 * after a reply line, and the stage handling of version 2.
 */
package rentarel.ssi.hardware.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.camera.CameraMan;
import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.stubs.cameraman.CameraManServer;

/**
 * The camera client against the camera server stand-in on a free loopback port.
 */
public class CameraManImplTest {

    private static CameraManServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which getPort reports to the configuration
        // below.
        server = new CameraManServer(0);
        Thread t = new Thread() {
            public void run() {
                server.serve();
            }
        };
        // A daemon thread cannot keep the JVM running if the serve loop is still active when the
        // tests end.
        t.setDaemon(true);
        t.start();
        Configuration config = ActorUtils.getConfiguration();
        config.set("CameraManAddress", "127.0.0.1");
        config.setInt("CameraManPort", server.getPort());
        // One camera, so index 0 is the only camera the tests address.
        config.setInt("cameraCount", 1);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /**
     * The version is written before the module is loaded, so it is in the configuration while
     * loading runs.
     */
    private static ModuleManager load(int version) {
        ActorUtils.getConfiguration().setInt("CameraManVersion", version);
        ModuleManager mm = new ModuleManager();
        mm.load(new CameraManClientModule(false), null);
        return mm;
    }

    private static CameraManClientModule module(ModuleManager mm) {
        return (CameraManClientModule) mm.getModule(CameraManClientModule.class.getName());
    }

    @Test
    public void noRequestReachesTheServerDuringAnEmergencyStop() throws Exception {
        CameraManClientModule module = module(load(1));
        CameraMan camera = module.getCameraManInstance();
        // The same beam center is expected before and after the emergency stop, showing the client
        // recovers fully.
        assertEquals(new Point(320, 240), camera.getBeamCenter(0));

        // During the emergency stop the request must fail with IOException instead of going to the
        // server. panicReset runs in the finally block so the check after it, and later tests, can
        // use the client.
        module.getCameraManClient().panicSignaled();
        try {
            camera.getBeamCenter(0);
            fail("request sent during an emergency stop");
        } catch (IOException expected) {
        } finally {
            module.getCameraManClient().panicReset();
        }
        assertEquals(new Point(320, 240), camera.getBeamCenter(0));
    }

    /**
     * A message sent while the panic's Abort is being written (here from within that write, as
     * another thread would) is refused, so nothing follows the Abort.
     */
    @Test
    public void noMessageFollowsTheAbortOfAnEmergencyStop() throws Exception {
        final List sent = new ArrayList();
        // Records every write. During the first write, the panic's Abort, it tries to send
        // GetZoom, which must be refused; the exception is swallowed.
        CameraManClient client = new CameraManClient("test", "127.0.0.1", server.getPort(), false) {
            protected void doWrite(Object data) throws IOException {
                sent.add(data.toString());
                if (sent.size() == 1) {
                    try {
                        sendMessage(new TclParams("GetZoom"));
                    } catch (Exception expected) {
                    }
                }
                super.doWrite(data);
            }
        };
        client.start();
        client.connect();
        client.panicSignaled();
        // Only the Abort was written: the nested GetZoom never reached doWrite.
        assertEquals("[Abort]", sent.toString());
        client.disconnect();
    }

    /** Binary data that follows a reply line reaches the byte reads whole. */
    @Test
    public void bytesAfterAReplyLineAreReadWhole() throws Exception {
        // Backlog 1 on loopback lets the client connect in its constructor before accept is
        // called.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CameraManSocket socket = new CameraManSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        byte[] data = {1, 2, 3, (byte) 200, 0, 65};
        Socket peer = listener.accept();
        OutputStream out = peer.getOutputStream();
        // The reply line ends with a NUL byte, then raw data follows, including a zero byte and a
        // value above 127. The data must come back through the byte reads unchanged.
        out.write("GetBitmap Status = 1\0".getBytes("US-ASCII"));
        out.write(data);
        // Closing the peer ends the stream, which ends the read loop below.
        peer.close();
        listener.close();

        assertEquals("GetBitmap Status = 1", socket.read());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[16];
        // Reads until read returns 0 or -1, collecting whatever each call returns.
        for (int n; (n = socket.read(buffer, 0, buffer.length)) > 0;) {
            read.write(buffer, 0, n);
        }
        socket.close();
        assertArrayEquals(data, read.toByteArray());
    }

    @Test
    public void manualCenterWithCameraManTwoReportsTheStagePosition() throws Exception {
        ModuleManager mm = load(2);
        // As the grip module does with a simulated stage: no stage factory has run before.
        CameraMan camera = new CameraManFactory().createCameraMan(mm, false);
        camera.manualCenter(0, 0.0, 300, 250, false);
        CameraManClientModule module = module(mm);
        assertEquals(80, module.getStageInstance().getX());
        assertEquals(40, module.getStageInstance().getZ());
    }

    @Test
    public void stageOfCameraManTwoMovesAndHomes() throws Exception {
        // A version 2 stage: moves set the reported positions, and initialize brings both axes
        // back to 0.
        Stage stage = new StageFactory().createStage(load(2), false);
        stage.move('X', 500);
        stage.move('Z', -200);
        assertEquals(500, stage.getX());
        assertEquals(-200, stage.getZ());
        // Home All in the center view initializes the stage, which homes it
        stage.initialize();
        assertEquals(0, stage.getX());
        assertEquals(0, stage.getZ());
    }
}

/*
 * Checks that the image viewer's server, bound to a free port, passes a DisplayImage message's
 * file name unchanged to the Displayable. It also checks that the server does not run another
 * command sent on the same connection.
 */
package rentarel.ssi.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import rentarel.ssi.core.tcl.TclThread;

/**
 * The image viewer's server, to which other programs send DisplayImage and OpenImage messages.
 */
public class ImageViewerServerTest {
    @Test
    public void displaysTheNamedFileAsSentAndRunsNoOtherCommand() throws Exception {
        final BlockingQueue shown = new LinkedBlockingQueue();
        TclThread tclThread = new TclThread("ImageViewerServerTest");
        tclThread.start();
        tclThread.createCommand("DisplayImage", new DisplayImageCommand(new Displayable() {
            public void display(File file) {
                shown.add(file);
            }

            public void display(File[] files) {
            }
        }));
        // Binding port 0 picks a free port, and closing that socket at once leaves the port for
        // the server to bind.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        new ImageViewerModule.ServerHelper(tclThread, port);
        Socket client = new Socket("127.0.0.1", port);
        OutputStream out = client.getOutputStream();
        // Two commands, each ended by a NUL byte. The first would set a Tcl variable if the server
        // evaluated it, and the brackets in the path would trigger Tcl command substitution if the
        // name were not taken literally.
        out.write("set reached 1\0DisplayImage Filename = /data/run[1]/a_0001.img\0".getBytes());
        out.flush();
        // poll waits up to 10 seconds for the displayed file, which arrives on another thread.
        assertEquals(new File("/data/run[1]/a_0001.img"), shown.poll(10, TimeUnit.SECONDS));
        // getVar gives null because the set command never ran.
        assertNull(tclThread.getVar("reached"));
        client.close();
    }
}

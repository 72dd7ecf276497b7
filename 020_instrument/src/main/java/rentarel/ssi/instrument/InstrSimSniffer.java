/*
 * Sits between the instrument proxy and its socket, passing every write straight through unless
 * the instrserversniffer system property is set. With the property set, Init and CollectImages are
 * handled locally: Init marks the proxy AVAILABLE. CollectImages starts a background thread that
 * steps through the scan, then injects a CollectImages completion message into the proxy and sets
 * AVAILABLE. Other commands still go to the server.
 */
package rentarel.ssi.instrument;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.AsyncSocket;
import rentarel.ssi.core.comm.TclServerProxy;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.FileUtils;

public class InstrSimSniffer {

    private final AsyncSocket socket;
    private final InstrServerProxy proxy;
    /**
     * Read once per instance, at construction.
     */
    private final boolean debug =
            System.getProperty("instrserversniffer") != null;


    /**
     * Copies Image0001.osc to Image0002 through Image0999 in the same directory, padding to four
     * digits (2 gives 0002, 10 gives 0010, 100 gives 0100), and prints every tenth index.
     */
    public static void main(String args[]) throws IOException {
        File base = new File("C:/Data/sampleuser/data/Image0001.osc");
        for (int i = 2; i < 1000; ++i) {
            File dest = new File("C:/Data/sampleuser/data/Image000" + i + ".osc");
            if (i > 9)
                dest = new File("C:/Data/sampleuser/data/Image00" + i + ".osc");
            if (i > 99)
                dest = new File("C:/Data/sampleuser/data/Image0" + i + ".osc");
            FileUtils.copyFile(base, dest, false, true);
            if (i % 10 == 0)
                System.out.println(i);
        }
    }


    public InstrSimSniffer(AsyncSocket socket,
                           InstrServerProxy proxy) {
        this.socket = socket;
        this.proxy = proxy;
    }


    /**
     * Returns the socket's write result, or true for a command handled locally. In debug mode the
     * string must parse as TclParams, and a parse error becomes a RuntimeException.
     */
    public boolean write(String str) {
        if (!debug)
            return socket.write(str);

        boolean wrote = true;
        try {
            boolean handled = handle(new TclParams(str));
            if (!handled) {
                wrote = socket.write(str);
            }
        } catch (TclParseException e) {
            throw new RuntimeException(e);
        }

        return wrote;
    }


    /**
     * Init is answered only by setting AVAILABLE, which ends the wait loop in executeImpl without
     * a reply message.
     */
    private boolean handle(final TclParams cmd) {
        if (cmd.getCommand().equals("Init")) {
            proxy.snifferSetState(TclServerProxy.AVAILABLE);
            return true;
        }

        if (cmd.getCommand().equals("CollectImages")) {
            new Thread("Sniffer collection") {
                public void run() {
                    collect(cmd);
                }
            }.start();
            return true;
        }

        return false;
    }

    /**
     * Steps from ScanStartAngle by ScanImageWidth while below ScanEndAngle, taking about 3 seconds
     * per step. Start 0, end 1 and width 0.5 make two steps, named base0001.osc and base0002.osc.
     */
    private void collect(final TclParams cmd) {
        try {
            TclParams scan = cmd.getTclParams("Scan1");
            String base = scan.getString("BaseName");
            double start = scan.getDouble("ScanStartAngle");
            double end = scan.getDouble("ScanEndAngle");
            double delta = scan.getDouble("ScanImageWidth");
            double cur = start;
            int count = 0;
            while (cur < end) {
                String imgFileName = base + "000" + (++count) + ".osc";
                if (count > 9)
                    imgFileName = base + "00" + count + ".osc";
                if (count > 99)
                    imgFileName = base + "0" + count + ".osc";
                if (count > 999)
                    imgFileName = base + count + ".osc";
                for (int i = 1; i < 100; ++i)
                    Logger.getLogger(InstrSimSniffer.class).warn(i + "  testtesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttesttest");
                System.gc();
                System.gc();
                System.gc();
                System.gc();
                System.gc();
                Logger.getLogger(InstrSimSniffer.class).warn(String.valueOf(count));
                Thread.sleep(3000);
                cur += delta;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Injected as if the server had sent it. If the proxy's finishedCommand is
        // CCDCommandFinished, the waiting executeImpl gets this as its reply before the state is
        // set AVAILABLE.
        String msg = "CCDCommandFinished Command = CollectImages " +
                "Type = Completion MoveToNextStep = OFF Result = Success";
        proxy.socketDataReadyImpl(socket, msg);
        proxy.snifferSetState(TclServerProxy.AVAILABLE);
    }
}

/*
 * Server-side handler for the remote viewer channel. Every message read must supply a Command
 * parameter; that command text is logged, then evaluated on the TclThread passed in at
 * construction, with this service given to eval as the source. Connect and close events do nothing
 * beyond writing a log line.
 */
package rentarel.ssi.core;

import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.Server;
import rentarel.ssi.core.comm.Service;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;

public class RemoteViewerService extends Service {
    protected final Server server;
    private final TclThread tclThread;

    public RemoteViewerService(Server server, TclThread tclThread) {
       this.server = server;
       this.tclThread = tclThread;
    }

    public void handleConnect(Object source) {
       Logger.getLogger(RemoteViewerService.class).info("***RemoteViewerService handleConnect");
    }

    public void handleClose(Object source) {
       Logger.getLogger(RemoteViewerService.class).info("***RemoteViewerService handleClose");
    }

    public void handleRead(Object source, TclParams params)
                             throws IOException, TclParseException {
       String command = params.getString("Command");
       Logger.getLogger(RemoteViewerService.class).info("***RemoteViewerService handleRead: " + command);
       tclThread.eval(command, this);
    }

}

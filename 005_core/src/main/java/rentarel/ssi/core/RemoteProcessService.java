/*
 * Server-side handler for the remote process channel. Each message read is expected to carry a
 * Command parameter, whose text is logged and then evaluated on the TclThread given at
 * construction, with this service passed to eval as the source. Connecting and closing only
 * produce log lines.
 */
package rentarel.ssi.core;

import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.Server;
import rentarel.ssi.core.comm.Service;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;

public class RemoteProcessService extends Service {
    protected final Server server;
    private final TclThread tclThread;

    public RemoteProcessService(Server server, TclThread tclThread) {
       this.server = server;
       this.tclThread = tclThread;
    }

    public void handleConnect(Object source) {
       Logger.getLogger(RemoteProcessService.class).info("***RemoteProcessService handleConnect");
    }

    public void handleClose(Object source) {
       Logger.getLogger(RemoteProcessService.class).info("***RemoteProcessService handleClose");
    }

    public void handleRead(Object source, TclParams params)
                             throws IOException, TclParseException {
       String command = params.getString("Command");
       Logger.getLogger(RemoteProcessService.class).info("***RemoteProcessService handleRead: " + command);
       tclThread.eval(command, this);
    }

}

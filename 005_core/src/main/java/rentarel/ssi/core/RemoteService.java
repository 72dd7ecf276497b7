/*
 * Generic server-side service that only logs: connects, closes and every read message, the latter
 * as the full text of its parsed parameters. Unlike the process and viewer services it evaluates
 * nothing; it keeps the server passed in as a protected field.
 */
package rentarel.ssi.core;

import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.Server;
import rentarel.ssi.core.comm.Service;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

public class RemoteService extends Service {
    protected final Server server;

    public RemoteService (Server server) {
       this.server = server;
    }

    public void handleConnect(Object source) {
       Logger.getLogger(RemoteService.class).info("***RemoteServer Service handleConnect");
    }

    public void handleClose(Object source) {
       Logger.getLogger(RemoteService.class).info("***RemoteServer Service handleClose");
    }

    public void handleRead(Object source, TclParams params)
                             throws IOException, TclParseException {
       String command = params.toString();
       Logger.getLogger(RemoteService.class).info("***RemoteServer Service handleRead: " + command);
    }

}

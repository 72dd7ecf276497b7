/*
 * Service that runs commands arriving through a Server on a TclThread. Connects and closes are
 * only logged. Each read logs the parameters, takes the value named Command and passes it,
 * together with this service, to tclThread.eval.
 */
package rentarel.ssi.core;

import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.Server;
import rentarel.ssi.core.comm.Service;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;

public class RemoteInstrumentService extends Service {

	protected final Server server;
	private final TclThread tclThread;
	
	public RemoteInstrumentService(Server server, TclThread tclThread) {
		this.server = server;
		this.tclThread = tclThread;
	}

	@Override
	public void handleConnect(Object obj) {
		Logger logger = Logger.getLogger(RemoteInstrumentService.class);
		logger.info("***RemoteInstrumentService handleConnect");
	}

	@Override
	public void handleClose(Object obj) {
		Logger logger = Logger.getLogger(RemoteInstrumentService.class);
		logger.info("***RemoteInstrumentService handleClose");
	}

	@Override
	public void handleRead(Object obj, TclParams params) throws IOException, TclParseException {
		String logMsg = params.toString();
		Logger logger = Logger.getLogger(RemoteInstrumentService.class);
		logger.info("***RemoteInstrumentService handleRead: " + logMsg);
		
		// Only the Command parameter is used; the other parameters appear only in the log line
		// above.
		String command = params.getString("Command");
		
		tclThread.eval(command, this);
	}
}

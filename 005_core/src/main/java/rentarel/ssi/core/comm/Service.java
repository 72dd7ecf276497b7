package rentarel.ssi.core.comm;

import java.io.IOException;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

/**
 * Subclasses handle connection events and parsed TCL input from clients.
 */
public abstract class Service {
	/**
	 * <code>handleConnect</code> is called when a new client connects to the
	 * server.
	 * 
	 * @param connection identifies the connection to the server
	 */
	public abstract void handleConnect(Object connection);

	/**
	 * <code>handleClose</code> is called when an existing client closes it's
	 * connection to the server.
	 * 
	 * @param connection identifies the connection to the server
	 */
	public abstract void handleClose(Object connection);

	/**
	 * <code>handleRead</code> is called when a client has written input TCL to
	 * this device over a TCP socket stream.
	 * 
	 * @param connection identifies the connection to the server
	 * @param in is the TCL read from the device
	 * @exception IOException on read errors
	 * @exception TclParseException on TCL parsing errors
	 */
	public abstract void handleRead(Object connection, TclParams in) throws IOException, TclParseException;

}

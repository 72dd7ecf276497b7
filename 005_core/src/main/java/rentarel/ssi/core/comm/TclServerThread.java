package rentarel.ssi.core.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

/**
 * Implements a threaded socket server using the
 * {@link java.nio.channels.SocketChannel SocketChannel} class.
 * This class is to be used as follows:<br><br>
 * <ul>
 * <li> Add as many services as you need.
 * <li> Call the <code>start</code> method
 * </ul>
 * The <code>stopServing()</code> method needs to be called for
 * the server thread to be destroyed.
 */
public class TclServerThread extends StringServerThread {

    private final Logger logger = Logger.getLogger(getClass());
    protected final HashMap cmdMap = new HashMap();

    /**
     * Creates a new TclServerThread with a read buffer of default size.
     * @param port the port to listen at
     * @param delim the delimiter to seperate commands with
     * @throws java.io.IOException thrown if the server could not open a selector
     */
	public TclServerThread(final int port, final byte delim) throws IOException {
		super(port, delim);
	}

    /**
     * Adds a service (defined method call) to this server.
     * @param cmd the command
     * @param method the service that responds to cmds of the command type
     */
	public void addService(final String cmd, final Service method) {
		cmdMap.put(cmd, method);
	}

    /**
     * Removes a service from the server
     * @param cmd the command
     */
	public void removeService(final String cmd) {
		cmdMap.remove(cmd);
	}

	protected void handleConnect(final Object connection) {
		Iterator iter = cmdMap.keySet().iterator();
		while (iter.hasNext()) {
			((Service) cmdMap.get(iter.next())).handleConnect(connection);
		}
	}

	protected void handleClose(final Object connection) {
		Iterator iter = cmdMap.keySet().iterator();
		while (iter.hasNext()) {
			((Service) cmdMap.get(iter.next())).handleClose(connection);
		}
	}

	protected void handleWrite(final Object connection) {
	}

	protected void handleRead(final Object connection, final StringBuffer msg)
			throws IOException {
		String s = msg.toString();
		if (s.equals("Shutdown Now") && isLocal(connection)) {
			System.exit(0);
		}
		try {
			TclParams tp = new TclParams(s);
			Service method = (Service) cmdMap.get(tp.getCommand());
			if (method == null) {
				throw new TclParseException(
						"Unknown command '" + tp.getCommand() + "'");
			}
			method.handleRead(connection, tp);
		} catch (TclParseException ex) {
			write(connection, "Error Message = {" + ex.getMessage() + "}");
		}
	}

	private static boolean isLocal(final Object connection) {
		if (!(connection instanceof SelectionKey)) {
			return false;
		}
		SocketChannel channel = (SocketChannel) ((SelectionKey) connection).channel();
		InetAddress addr = channel.socket().getInetAddress();
		return addr != null && addr.isLoopbackAddress();
	}
}

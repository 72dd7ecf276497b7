package rentarel.ssi.core.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

/**
 * Client to communicate with Tcl server using the TclParams class to parse responses.
 */
public class TclDataClient extends SocketDataClient {

	/**
	 * Creates a new client to send Tcl commands to a server.
	 *
	 * @param name the name of the client. Used in messages for clarity.
	 * @param host The Inet host to connect to.
	 * @param port The Inet port to connect to.
	 */
	public TclDataClient(final String name, final InetAddress host, final int port) {
		super(name, host, port);
	}

	/**
	 * Creates a new client to send Tcl commands to a server.
	 *
	 * @param name the name of the client. Used in messages for clarity.
	 * @param host The Inet host to connect to.
	 * @param port The Inet port to connect to.
	 * @throws java.net.UnknownHostException if the address could not be resolved.
	 */
	public TclDataClient(final String name, final String host, final int port)
		throws UnknownHostException {
		super(name, host, port);
	}

	/**
	 * Send a message without waiting for a reply.
	 * @param msg the message to send.
	 * @throws java.io.IOException
	 */
	public void sendMessage(final TclParams msg)
				throws IOException {
		write(msg);
	}

	/**
	 * Send a message waiting for the reply.
	 *
	 * @param msg the message to send.
	 * @param replyTimeout the time to wait for a response. After the time elapses
	 *        and no response has been read, {@link java.io.IOException} is thrown.
	 * @throws java.io.IOException thrown if an error occured reading from the server,
	 *         the connection was terminated abnormally, or no data was read within the
	 *         specified time interval.
	 * @return the reply message from the server.
	 */
	public TclParams sendRequest(final TclParams msg, final long replyTimeout)
			throws IOException {
		return (TclParams) request(msg, replyTimeout);
	}

	/**
	 * Waits for data to be available on the input stream and returns the object.
	 */
	protected Object doRead() throws IOException {
		Object o = super.doRead();
		try {
			return new TclParams(o);
		} catch (TclParseException ex) {
			throw new IOException("Unable to parse: " + o);
		}
	}

	/**
	 * Checks the message to determine if it is an immediate response or if
	 * it should be expected later. A message is a response if its command is
	 * <b>Error</b> or if it has a <b>Result</b> or <b>Error</b> argument.
	 */
	protected boolean doIsResponse(final Object msg) {
		TclParams tclMsg = (TclParams) msg;
		return tclMsg.getCommand().equalsIgnoreCase("Error") ||
			tclMsg.containsKey("Result") ||
			tclMsg.containsKey("Error");
	}
}

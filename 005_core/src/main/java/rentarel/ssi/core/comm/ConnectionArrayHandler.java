package rentarel.ssi.core.comm;

/**
 * Callback notified by a {@link SocketConnectionArray} when a new connection
 * is established.
 */
public interface ConnectionArrayHandler {
	/**
	 * Notification that a new connection was accepted by the
	 * {@link rentarel.ssi.core.comm.SocketConnectionArray}.
	 * 
	 * @param connection index into array of TCP/IP connections
	 */
	void connectionCreated(int connection);
}

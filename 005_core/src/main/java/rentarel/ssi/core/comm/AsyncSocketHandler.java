package rentarel.ssi.core.comm;

import java.net.Socket;

/**
 * Interface for receiving events from <code>AsyncSocket</code> and
 * <code>AsyncServerSocket</code>.
 * 
 * <p>
 * <code>socketDataReady</code> will be called on each line of input until
 * the socket is closed or an exception is thrown while a reading operation
 * is in progress.
 */
public interface AsyncSocketHandler {
	/**
	 * Notification from <code>AsyncSocket</code> that a socket has been 
	 * closed.
	 * 
	 * @param socket the <code>AsyncSocket</code> notifying of connection closure
	 */
	void socketClosed(AsyncSocket socket);

	/**
	 * Notification in <code>AsyncSocket</code> that a new line of data has
	 * been read. 
	 * 
	 * @param socket the <code>AsyncSocket</code> that notifying of new data
	 * @param data the next line of data read from the socket connection
	 */
	void socketDataReady(AsyncSocket socket, String data);

	/**
	 * Notification from <code>AsyncServerSocket</code> that a new socket
	 * has connected. This method may return <code>false</code> to tell the
	 * <code>AsyncServerSocket</code> that it should immediately close. 
	 * 
	 * @param server the AsyncServerSocket that is connecting
	 * @param connection the accepted socket connection
	 * @return true to continue accepting new connections
	 */
	boolean socketConnected(AsyncServerSocket server, Socket connection);
}

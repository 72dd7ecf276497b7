package rentarel.ssi.core.comm;

import java.net.Socket;

/**
 * Interface for accepting socket connections from an
 * {@link AsyncListeningSocket}.
 * 
 * <p>
 * <code>socketAccepted</code> will be called on new connections until an
 * exception is thrown while a {@link java.net.ServerSocket#accept()
 * ServerSocket.accept()} is in progress or until this method returns
 * <code>false</code>.
 */
public interface AsyncSocketAccepter {
	/**
	 * Notification from <code>AsyncListeningSocket</code> that a new socket
	 * connected. This method may return <code>false</code> to tell the
	 * <code>AsyncListeningSocket</code> that it should immediately close.
	 * 
	 * @param socket the AsyncListeningSocket notifying of a connection
	 * @param connection the accepted socket connection
	 * @return true to continue accepting new connections
	 */
	boolean socketAccepted(AsyncListeningSocket socket, Socket connection);
}

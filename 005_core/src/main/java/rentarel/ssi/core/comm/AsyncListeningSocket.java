package rentarel.ssi.core.comm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * A convenience wrapper for ServerSocket having the following characteristics:
 * <ul>
 * <li> Asynchronous connection handling via callback interface
 * <li> Clean destruction--canceling the accept() call by closing in another
 * thread will not produce an exception
 * </ul>
 * 
 * <code>AsyncListeningSocket</code> does not contain any code for accepting socket
 * connection asynchronously. It uses a background thread that calls the
 * <code>accept</code> method using a blocking I/O call. Application handling of
 * socket connections is done in the {@link AsyncSocketAccepter} callback
 * interface.
 * 
 * <p>
 * It is generally safe to call {@link #close} any time after opening the
 * server.
 */
public class AsyncListeningSocket {
	private final ServerSocket serverSocket;
	private final AsyncSocketAccepter callback;

	/**
	 * Constructs an <code>AsyncListeningSocket</code> that listens on the specified
	 * port asynchronously.
	 * 
	 * @param callback (required) - application-defined interface for asynchronous
	 *        notification of new connections
	 * @param port application port on which to listen for connections
	 */
	public AsyncListeningSocket(AsyncSocketAccepter callback, int port)
					throws IOException {
		this.callback = callback;
		serverSocket = new ServerSocket(port);
		// The listener thread starts before the constructor returns, so the callback can run on
		// that thread before the caller has stored its reference to this object.
		new ListeningThread().start();
	}

	/**
	 * Returns <code>true</code> if the socket is closed.
	 * 
	 * If any of the following events occur, the <code>AsyncListeningSocket</code>
	 * may close itself:
	 * <ul>
	 * <li>The application calls {@link #close} on this
	 * <code>AsyncListeningSocket</code>.
	 * <li>The application closes the {@link java.net.ServerSocket} directly (i.e.
	 * by calling {@link java.net.ServerSocket#close ServerSocket.close}).
	 * <li>An I/O error occurs while accepting or the <code>AsyncSocketAccepter</code>
	 * returns <code>false</code>.
	 * </ul>
	 */
	public boolean isClosed() {
		return serverSocket.isClosed();
	}

	/**
	 * Closes this socket. Calling close on an already closed socket will have no
	 * effect.
	 */
	public void close() throws IOException {
		serverSocket.close();
	}

	/**
	 * Worker thread for asynchronous socket accepting. This is an inner class so
	 * that it has direct access to the callback and server socket.
	 */
	private final class ListeningThread extends Thread {
		public ListeningThread() {
			super("AsyncListeningSocket Listener");
		}

		public void run() {
			try {
				while (true) {
					// accept blocks this thread; closing the server socket from another thread
					// makes it throw SocketException, which is the normal way the loop ends.
					Socket connection = serverSocket.accept();
					// The connection has already been handed to the callback when it returns
					// false; only further accepting stops.
					if (!callback.socketAccepted(AsyncListeningSocket.this, connection)) {
						break;
					}
				}
				// Reached only after the callback returned false; closing here makes isClosed
				// report true.
				close();
			} catch (SocketException ex) {
				// this is expected and benign--it happens when close() is
				// called or when the socket is closed directly. do nothing
				// in this case
			} catch (IOException ex) {
				System.err.println("AsyncServerSocket: Exception in "
								+ "ServerSocket::accept: " + ex);
				try {
					// Closing after any other I/O error lets isClosed report true, so a caller
					// such as SocketConnectionArray.start can open a new listener.
					close();
				} catch (IOException closeEx) {
					/* ignore */
				}
			}
		}
	}
}

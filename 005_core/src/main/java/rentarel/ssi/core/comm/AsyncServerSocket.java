package rentarel.ssi.core.comm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * A convenience wrapper for a ServerSocket with asynchronous connect handling.
 * This is a TCP listener which can accept connections asynchronously and provide
 * them to the application via {@link AsyncSocketHandler}.
 * <code>AsyncServerSocket</code> has the following characteristics:
 * <ul>
 * <li> Asynchronous connection handling via callback interface
 * <li> Clean destruction--canceling the accept() call by closing in another
 * thread will not produce an exception
 * </ul>
 * 
 * <code>AsyncServerSocket</code> does not contain any code for accepting socket
 * connection asynchronously. It just uses a background thread that calls the
 * <code>accept</code> method using a blocking I/O call. Application handling of
 * socket connections is done in the {@link AsyncSocketHandler} callback
 * interface.
 * 
 * <p>
 * It is generally safe to call {@link #close} any time after opening the
 * server.
 */
public class AsyncServerSocket {
	private final ServerSocket serverSocket;
	private final AsyncSocketHandler callback;

	/**
	 * Constructs an <code>AsyncServerSocket</code> that listens on the specified
	 * port asynchronously.
	 * 
	 * @param callback (required) - application-defined interface for asynchronous
	 *        notification of new connections
	 * @param port application port on which to listen for connections
	 */
	public AsyncServerSocket(AsyncSocketHandler callback, int port)
					throws IOException {
		this.callback = callback;
		serverSocket = new ServerSocket(port);
		// The accept thread starts before the constructor returns, so socketConnected can be
		// called before the caller holds this object.
		new SocketAccepter().start();
	}

	/**
	 * Returns <code>true</code> if the socket is closed.
	 * 
	 * If any of the following events occur, the <code>AsyncServerSocket</code>
	 * may close itself:
	 * <ul>
	 * <li>The application calls {@link #close} on this
	 * <code>AsyncServerSocket</code>.
	 * <li>The application closes the {@link java.net.ServerSocket} directly (i.e.
	 * by calling {@link java.net.ServerSocket#close ServerSocket.close}).
	 * <li>An I/O error occurs while accepting or the <code>AsyncSocketHandler</code>
	 * returns <code>false</code>.
	 * </ul>
	 */
	public boolean isClosed() {
		return serverSocket.isClosed();
	}

	/**
	 * Closes this socket. Errors while closing are printed to standard error.
	 */
	public void close() {
		// Close errors are printed rather than thrown, so callers and the accept thread need no
		// try block around close.
		try {
			serverSocket.close();
		} catch (IOException ex) {
			System.err.println("Exception in AsyncServerSocket::close: " + ex);
		}
	}

	/**
	 * Worker thread for asynchronous socket accepting. This is an inner class so
	 * that it has direct access to the callback and server socket.
	 */
	private final class SocketAccepter extends Thread {
		public SocketAccepter() {
			super("AsyncServerSocket Accepter");
		}

		public void run() {
			try {
				while (true) {
					// accept blocks this thread; close() from another thread makes it throw
					// SocketException, which ends the loop quietly.
					Socket connection = serverSocket.accept();
					// A false return stops accepting after the current connection has already been
					// passed on.
					if (!callback.socketConnected(AsyncServerSocket.this, connection)) {
						break;
					}
				}
				// Reached only after the handler returned false; closing here makes isClosed
				// report true.
				close();
			} catch (SocketException ex) {
				// this is expected and benign--it happens when close() is
				// called or when the socket is closed directly. do nothing
				// in this case
			} catch (IOException ex) {
				System.err.println("AsyncServerSocket: Exception in "
								+ "ServerSocket::accept: " + ex);
				// This close() prints its own errors, so no nested try is needed here.
				close();
			}
		}
	}
}

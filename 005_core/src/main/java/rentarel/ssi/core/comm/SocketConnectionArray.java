package rentarel.ssi.core.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Manages an array of socket connections accepted on a single listening
 * port. Each accepted connection occupies an array slot whose index does not
 * change until the connection is closed.
 * 
 * <p>Listening stops when the maximum number of connections is reached and
 * resumes when a connection is closed.
 */
public class SocketConnectionArray implements AsyncSocketAccepter {
	/**
	 * Maximum number of possible connections to a single socket.
	 */
	static final int MAX_CONNECTIONS = 100;

	/**
	 * Tracks connection array size
	 */
	private int numConnections = 0;

	/**
	 * Socket array.
	 */
	private final ArrayList socketList = new ArrayList();

	private final Object lock = new Object();

	/** Port where this device is listening for new connections. */
	private final int listenPort;

	/**
	 * Maximum number of concurrent connections allowed.
	 */
	private final int maxConnections;

	/**
	 * Callback to notify socket connection status.
	 */
	private final ConnectionArrayHandler callback;

	/** Handle to a server socket for multiple device clients. */
	private AsyncListeningSocket serverSocket = null;

	/**
	 * Creates a new <code>SocketConnectionArray</code> which will listen on
	 * the specified port.
	 * 
	 * @param listenPort port to listen for connections
	 * @param requestedMax is the maximum number of concurrent connections to
	 *        allow before listening stops, capped at MAX_CONNECTIONS.
	 */
	public SocketConnectionArray(ConnectionArrayHandler callback,
					int listenPort, int requestedMax) {
		this.listenPort = listenPort;
		this.callback = callback;
		// Example: requestedMax 250 becomes 100; smaller values are kept as given.
		this.maxConnections = (requestedMax > MAX_CONNECTIONS) ? MAX_CONNECTIONS
						: requestedMax;
	}

	/**
	 * Creates a new <code>SocketConnectionArray</code> which will listen on
	 * the specified port. The connection count is set to its maximum of 100.
	 * 
	 * @param listenPort port to listen for connections
	 */
	public SocketConnectionArray(ConnectionArrayHandler callback, int listenPort) {
		this(callback, listenPort, MAX_CONNECTIONS);
	}

	/**
	 * Returns the port on which this device is listening.
	 */
	public int getPort() {
		return listenPort;
	}

	/**
	 * Starts listening for connections on the port. After this method is called,
	 * the server will accept new connections until <code>max</code>
	 * connections is reached.
	 * 
	 * <p>Listening can be stopped with {@link #stop()} and restarted by
	 * calling this method again.
	 * 
	 * @throws IOException if the listening socket connection could not be
	 *         established
	 */
	public synchronized void start() throws IOException {
		// Opens a listener only if there is none or the previous one closed itself, so repeated
		// calls do not bind the port twice.
		if (serverSocket == null || serverSocket.isClosed()) {
			serverSocket = new AsyncListeningSocket(this, listenPort);
		}
	}

	/**
	 * Closes the listening connection. New connections will not be accepted,
	 * but existing connections will be unaffected.
	 */
	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ex) {
				/* ignored */
			}
			// Cleared so that the next start() opens a new listener.
			serverSocket = null;
		}
	}

	/**
	 * Returns the number of connections in use.
	 */
	public synchronized int getConnectionCount() {
		return numConnections;
	}

	/**
	 * Closes a single connection within the array.
	 */
	public synchronized void closeConnection(int connection) {
		// An index that was never assigned throws IndexOutOfBoundsException; a null slot is
		// already closed, so closing twice does nothing.
		Socket socket = (Socket) socketList.get(connection);
		if (socket == null) {
			return;
		}
		/* null the array slot to avoid messing up index values */
		socketList.set(connection, null);
		// The slot is emptied rather than removed, so other indexes stay valid and the next
		// accepted connection reuses it.
		numConnections--;
		try {
			socket.close();
		} catch (IOException ex) {
			/* just ignore it */
		}
		/*
		 * if there were too many connections before, we were not connecting
		 * anymore. so now we are ready to connect again.
		 */
		if (numConnections == maxConnections - 1) {
			try {
				start();
			} catch (IOException ex) {
				/* may as well ignore this */
			}
		}
	} // close

	/**
	 * Closes all connections within the array.
	 */
	public synchronized void closeAllConnections() {
		// Closing leaves the list size unchanged, so this index loop reaches every slot.
		for (int i = 0; i < socketList.size(); i++) {
			closeConnection(i);
		}
		assert(numConnections == 0);
	}

	/**
	 * Returns true if the connection exists and is connected.
	 * 
	 * @param connection index into array of TCP connections
	 */
	public synchronized boolean isConnected(int connection) {
		Socket socket = getSocket(connection);
		// Socket.isConnected stays true after close, so a socket the peer has closed still reports
		// true until closeConnection empties its slot.
		return (socket == null) ? false : socket.isConnected();
	}

	/**
	 * Returns the socket's InputStream object, or null if there is no
	 * connection in the slot.
	 * 
	 * @param connection index into array of TCP connections
	 */
	public synchronized InputStream getInputStream(int connection)
					throws IOException {
		Socket socket = getSocket(connection);
		return (socket != null) ? socket.getInputStream() : null;
	}

	/**
	 * Returns the socket's OutputStream object, or null if there is no
	 * connection in the slot.
	 * 
	 * @param connection index into array of TCP connections
	 */
	public synchronized OutputStream getOutputStream(int connection)
					throws IOException {
		Socket socket = getSocket(connection);
		return (socket != null) ? socket.getOutputStream() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean socketAccepted(AsyncListeningSocket server, Socket connection)
	{

		int index = 0;
		boolean keepAccepting = false;

		synchronized(this)
		{
			assert(numConnections < maxConnections);
			// The lowest empty slot is reused first.
			index = socketList.indexOf(null);
			// Counted before the limit check so that keepAccepting sees the new total.
			numConnections++;

			/*
			 * If we couldn't find an open array slot, we must extend it. An
			 * invariant in this class is that each connection occupies an
			 * array slot, and their indexes do not change.
			 */
			if(index == -1)
			{
				index = socketList.size();
				socketList.add(connection);
				// With no empty slot left, every slot holds a connection, so the count equals the
				// list size.
				assert(numConnections == socketList.size());
			} 
			else
			{
				socketList.set(index, connection);
			}

			/*
			 * stop accepting once the connection limit is reached.
			 */
			keepAccepting = (numConnections != maxConnections);
		}
		/*
		 * Notify user of newly created connection in the array. This should not
		 * be in the monitor, so the callback can make non-atomic calls.
		 */
		callback.connectionCreated(index);
		// Runs on the listener thread after the handler returns. Example: with max 2, the second
		// accept makes the count 2 and returns false, so the listener closes; closing one
		// connection brings the count to 1 and reopens it.
		return keepAccepting;
	}

	protected synchronized Socket getSocket(int i) {
		// Throws IndexOutOfBoundsException for an index beyond the list; returns null for an
		// emptied slot.
		return (Socket) socketList.get(i);
	}
}

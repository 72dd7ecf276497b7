package rentarel.ssi.core.comm;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A convenience wrapper for a socket with asynchronous read ability. An
 * AsyncSocket has the following characteristics:
 * <ul>
 * <li>Asynchronous read via callback interface
 * <li>Synchronous write
 * <li>Clean destruction--canceling the read loop by closing in another thread
 * will not produce an exception
 * <li>User-defined input string delimiter
 * </ul>
 * 
 * AsyncSocket launches an input thread that calls the <code>readLine</code>
 * method on a {@link rentarel.ssi.core.comm.TextReader}. Application handling of
 * input data is done in the {@link AsyncSocketHandler} callback interface.
 * 
 * <p>
 * It is generally safe to call {@link #close} any time after opening or
 * accepting a socket connection.
 */
public class AsyncSocket {
	private final Socket socket;
	private final AsyncSocketHandler callback;
	private final TextReader in;
	private final Writer out;

	/**
	 * Constant for null string delimiter
	 * 
	 * @see #AsyncSocket(AsyncSocketHandler,String,int,char)
	 */
	public static final char NULL_DELIMITER = '\0';

	/**
	 * Constant for newline string delimiter
	 * 
	 * @see #AsyncSocket(AsyncSocketHandler,String,int,char)
	 */
	public static final char NEWLINE_DELIMITER = '\n';

	/**
	 * Constructs a new <code>AsyncSocket</code> to connect to the given
	 * address and port.
	 * 
	 * @param address IP address to connect to
	 * @param port TCP port number to connect to
	 * @param callback application-defined callback interface
	 * @param delimiter string delimiter
	 * 
	 * @throws IOException socket connection could not be created
	 * @see #NULL_DELIMITER
	 * @see #NEWLINE_DELIMITER
	 */
	public AsyncSocket(AsyncSocketHandler callback, InetAddress address,
					int port, char delimiter) throws IOException {
		// The Socket constructor connects immediately; if that fails, the exception propagates and
		// no reader thread is started.
		this(callback, new Socket(address, port), delimiter);
	}

	/**
	 * Constructs a new <code>AsyncSocket</code> to connect to the given
	 * address and port.
	 * 
	 * @param address IP address (or hostname) to connect to
	 * @param port TCP port number to connect to
	 * @param callback application-defined callback interface
	 * @param delimiter string delimiter
	 * 
	 * @throws UnknownHostException name lookup failed on given host
	 * @throws IOException socket connection could not be created
	 * @see #NULL_DELIMITER
	 * @see #NEWLINE_DELIMITER
	 */
	public AsyncSocket(AsyncSocketHandler callback, String hostname, int port,
					char delimiter) throws IOException, UnknownHostException {
		// The host name is resolved once here, before connecting; a failed lookup throws
		// UnknownHostException.
		this(callback, InetAddress.getByName(hostname), port, delimiter);
	}

	/**
	 * Constructs a new <code>AsyncSocket</code> from an existing
	 * {@link java.net.Socket Socket}.
	 * 
	 * @param socket connected socket to use
	 * @param callback application-defined callback interface
	 * @param delimiter string delimiter
	 * 
	 * @throws IOException failed to obtain socket's input stream
	 * @see #NEWLINE_DELIMITER
	 */
	public AsyncSocket(AsyncSocketHandler callback, Socket socket,
					char delimiter) throws IOException {
		this.callback = callback;
		this.socket = socket;
		// InputStreamReader without a charset decodes with the platform default. The reader and
		// the writer get the same delimiter.
		this.in = new TextReader(new InputStreamReader(socket.getInputStream()),
						delimiter);
		this.out = new TextWriter(socket.getOutputStream(), delimiter);
		// Reading starts before the constructor returns, so socketDataReady may be called before
		// the caller has stored this object.
		new SocketReader().start();
	}

	/**
	 * Returns <code>true</code> if the socket is closed.
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}

	/**
	 * Writes a string to the socket synchronously.
	 * 
	 * @param data string to be written to the socket
	 * @return true if successful, false if the write failed
	 */
	public boolean write(String data) {
		try {
			// Runs on the caller's thread. A failure is reported only through the return value;
			// the socket is left open.
			out.write(data);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Closes this socket. Calling close on an already closed socket will have no
	 * effect.
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException ex) {
			System.err.println("Exception in AsyncSocket::close: " + ex);
		}
	}

	/**
	 * Worker thread for asynchronous socket reading. This is an inner class so
	 * that it has access to the callback, socket, and reader.
	 */
	private final class SocketReader extends Thread {
		public SocketReader() {
			super("AsyncSocket Reader");
		}

		public void run() {
			try {
				while (true) {
					String data = in.readLine();
					// null means the peer ended the stream; closing makes isClosed report true
					// before socketClosed is called.
					if (data == null) {
						close();
						break;
					}
					// The handler runs on the reader thread, so no further line is read until it
					// returns.
					callback.socketDataReady(AsyncSocket.this, data);
				}
			} catch (SocketException ex) {
				// this is expected and benign--it's how you break out of the
				// loop from another thread
				close();
			} catch (IOException ex) {
				System.err.println("AsyncSocket: Exception in "
								+ "BufferedReader::readLine: " + ex);
				close();
			}
			// Reached after end of stream, SocketException or another I/O error, but not if a
			// handler throws an unchecked exception.
			callback.socketClosed(AsyncSocket.this);
		}
	}
}

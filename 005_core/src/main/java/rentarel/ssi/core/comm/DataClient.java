package rentarel.ssi.core.comm;

import java.io.IOException;
import java.util.EventListener;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import rentarel.ssi.core.util.ListenerList;

/**
 * Base class for a client that connects to a data source, reads messages on
 * its own thread and notifies registered listeners.
 */
public abstract class DataClient {
	/**
	 * Longest part of a message, in characters, that logData writes.
	 */
	private static int MAX_LOG_DATA_LENGTH = 256;

	private boolean running = true;

	private boolean connected = false;

	private boolean connectOnWrite = true;

	private boolean autoConnect = true;

	/**
	 * Set by connect() and cleared by the client thread after each attempt; both sides wait and
	 * notify on lock.
	 */
	private boolean connecting = false;

	/**
	 * Failure from the most recent connection attempt, rethrown by connect() when that attempt did
	 * not connect.
	 */
	private IOException connectError = null;

	private final Thread clientThread;

	private final Object lock = new Object();

	/**
	 * Held around doWrite and doConnect, so a write never overlaps a connection attempt or another
	 * write.
	 */
	private final Object writeLock = new Object();

	/**
	 * Allows one request at a time, so at most one response is ever pending.
	 */
	private final Object requestLock = new Object();

	private final Object responseLock = new Object();

	private boolean responsePending = false;

	private Object response = null;

	private final String name;

	private final Logger logger;

	private final ListenerList listeners = new ListenerList();

	public DataClient(String name) {
		this.name = name;
		this.logger = Logger.getLogger(DataClient.class.getName() + '.' + name);
		// The thread is only created here; nothing is read until start() is called.
		this.clientThread = new Thread(name) {
			public void run() {
				DataClient.this.run();
			}
		};
	}

	/**
	 * Starts the client thread.
	 */
	public final void start() {
		clientThread.start();
	}

	/**
	 * Derived classes must implement this method to test whether the
	 * connection is established. The read loop runs while this returns true.
	 * 
	 * @return true if the connection is established, and false
	 *         otherwise.
	 */
	protected abstract boolean doIsConnected();

	/**
	 * Derived classes must implement this method for establishing the
	 * connection. This method should throw an IOException if the connection
	 * attempt fails.
	 */
	protected abstract void doConnect() throws IOException;

	protected abstract void doDisconnect() throws IOException;

	/**
	 * Reads the next message from the connection, blocking until one is
	 * available.
	 * 
	 * @return the next message.
	 * 
	 * @throws IOException
	 *            if there is a problem with the read.
	 * 
	 * @see #doIsConnected()
	 */
	protected abstract Object doRead() throws IOException;

	protected abstract void doWrite(Object data) throws IOException;

	/**
	 * Returns true if the data read is the response to a pending request.
	 * Subclasses that use {@link #request} must override this.
	 */
	protected boolean doIsResponse(Object data) {
		// Runs only when a subclass uses request without overriding this. With assertions enabled
		// it fails; otherwise no read counts as a response.
		assert(false);
		return false;
	}

	/**
	 * Checks whether the client is connected. Calls made while a connection
	 * attempt is in progress wait for it to complete.
	 * 
	 * @return true if the client is connected, and false otherwise.
	 */
	public boolean isConnected() {
		// The client thread holds lock for the whole of doConnect, so this call blocks until an
		// attempt in progress finishes.
		synchronized(lock) {
			return connected;
		}
	}

	public boolean isConnectOnWrite() {
		synchronized(lock) {
			return connectOnWrite;
		}
	}

	public void setConnectOnWrite(boolean value) {
		synchronized(lock) {
			connectOnWrite = value;
		}
	}

	public boolean isAutoConnect() {
		synchronized(lock) {
			return autoConnect;
		}
	}

	public void setAutoConnect(boolean value) {
		synchronized(lock) {
			autoConnect = value;
		}
	}

	/**
	 * Writes data, connecting first if not connected and connect-on-write is
	 * enabled.
	 */
	public void write(Object data) throws IOException {
		synchronized(lock) {
			// Checking and connecting under lock means concurrent writers trigger at most one
			// connection attempt.
			if (!connected) {
				if (!connectOnWrite) {
					throw new IOException("Not connected");
				}
				logDebug("Connect on write");
				// connect() waits on lock, releasing it, while the client thread connects.
				connect();
			}
		}

		synchronized(writeLock) {
			logData(true, data);
			doWrite(data);
		}
	}

	/**
	 * Writes a request and waits for the matching response, as identified by
	 * {@link #doIsResponse}.
	 */
	public Object request(Object request, long timeoutMillis)
					throws IOException {
		synchronized(requestLock) {
			synchronized(responseLock) {
				// Set before the write, so a fast reply read by the client thread is kept as the
				// response instead of going to listeners.
				responsePending = true;
				try {
				write(request);

				long startTimeMillis = System.currentTimeMillis();
				long endTimeMillis = startTimeMillis + timeoutMillis;
				while (response == null) {
					try {
						// Wakes at least once a second to check the deadline. Example:
						// timeoutMillis 2500 is checked at about 1000, 2000 and 3000 ms, and times
						// out at about 3000.
						responseLock.wait(1000);
						if (System.currentTimeMillis() >= endTimeMillis) {
							throw new IOException("request timed out waiting "
											+ "for response");
						}
					} catch (InterruptedException e) {
						throw new IOException("request interrupted waiting "
										+ "for response");
					}
				}
				Object localResponse = response;
				// Cleared so the next request waits for its own reply.
				response = null;
				return localResponse;
				} finally {
					// Cleared on every exit, so a reply arriving after this request ends goes to listeners.
					responsePending = false;
					response = null;
				}
			}
		}
	}

	/**
	 * Implements a two-phase connection that is interlocked with the internal
	 * state. Waits for the client thread to complete the connection attempt.
	 */
	public void connect() throws IOException {
		synchronized(lock) {
			if (connected) {
				return;
			}
			logDebug("Attempt manual connect");
			connecting = true;
			// Wakes the client thread, which waits on lock for connecting to become true.
			lock.notifyAll();

			while (connecting) {
				try {
					// wait releases lock, which the client thread needs in order to run doConnect.
					lock.wait();
				} catch (InterruptedException e) {
					; /* ignore */
				}
			}
			if (!connected) {
				// connectError holds the exception from the attempt that just ended.
				throw connectError;
			}
		}
	} // connect

	public void disconnect() throws IOException {
		synchronized(lock) {
			if (!connected) {
				return;
			}
			// connected is not cleared here; it becomes false once the client thread sees
			// doIsConnected() return false.
			doDisconnect();
		}
	}

	/**
	 * Client thread loop: connects, then reads and dispatches messages until
	 * the connection is lost.
	 */
	private final void run() {
		logDebug("Read thread started");
		while (running) {
			boolean connectionPending = false;
			synchronized(lock) {
				// autoConnect gives one immediate attempt per pass; after a failure, further
				// attempts wait for connect() or a write.
				connectionPending = autoConnect;
				while (!connected) {
					/* wait for connect or connect-on-write requests */
					if (connectionPending) {
						logDebug("Auto-connecting");
						connectionPending = false;
					} else {
						while (!connecting) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								; /* ignore */
							}
						}
						logDebug("Connecting");
					}
					try {
						synchronized(writeLock) {
							// Runs while holding both lock and writeLock, so isConnected, connect
							// and writes all block until it finishes.
							doConnect();
						}
						logDebug("Connected");
						connected = true;
						fireDataClientConnected();
					} catch (IOException ex) {
						logDebug("Connection failed", ex);
						connectError = ex;
					}
					// Cleared after success or failure so that callers of connect() stop waiting.
					connecting = false;
					lock.notifyAll();

				} // (!connected)

			}

			// Reads run without lock, so writes and requests can proceed while this thread blocks
			// in doRead.
			while (doIsConnected()) {
				try {
					Object data = doRead();
					logData(false, data);

					boolean handled = false;
					synchronized(responseLock) {
						// Only a read that arrives while a request is pending and that
						// doIsResponse accepts goes to the requester; all others go to listeners.
						if (responsePending && doIsResponse(data)) {
							responsePending = false;
							handled = true;
							response = data;
							responseLock.notifyAll();
						}
					}
					if (!handled) {
						fireDataClientReceived(data);
					}
				} catch (IOException ex) {
					// A failed read is only logged; the loop ends only when doIsConnected()
					// returns false.
					logDebug("Read failed", ex);
				}
			}
			logDebug("Disconnected");
			synchronized(lock) {
				connected = false;
			}
			fireDataClientDisconnected();
		}
	}

	final public void addDataClientListener(DataClientListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	final public void removeDataClientListener(DataClientListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	final private void fireDataClientConnected() {
		synchronized(listeners) {
			// Listeners are called while the listener list is locked, so other threads cannot add
			// or remove listeners until the calls return.
			EventListener[] ls = listeners.getListenerList();
			for (int i = 0; i < ls.length; i++) {
				((DataClientListener) ls[i]).dataClientConnected(this);
			}
		}
	}

	final private void fireDataClientDisconnected() {
		synchronized(listeners) {
			EventListener[] ls = listeners.getListenerList();
			for (int i = 0; i < ls.length; i++) {
				((DataClientListener) ls[i]).dataClientDisconnected(this);
			}
		}
	}

	final private void fireDataClientReceived(Object data) {
		synchronized(listeners) {
			EventListener[] ls = listeners.getListenerList();
			for (int i = 0; i < ls.length; i++) {
				((DataClientListener) ls[i]).dataClientRead(this, data);
			}
		}
	}

	protected void log(Priority priority, Object message) {
		logger.log(priority, createMessage(message.toString()));
	}

	protected void log(Priority priority, Object message, Throwable ex) {
		logger.log(priority, createMessage(message.toString()), ex);
	}

	protected void logDebug(Object message) {
		log(Priority.DEBUG, message);
	}

	protected void logDebug(Object message, Throwable ex) {
		log(Priority.DEBUG, message, ex);
	}

	/**
	 * Logs sent and received data, truncated to MAX_LOG_DATA_LENGTH
	 * characters. The message is only built when debug logging is enabled.
	 */
	protected void logData(boolean out, Object o) 
	{

		if (logger.isDebugEnabled())
		{
			String data = (null == o) ? "null" : o.toString();
			StringBuffer sb = new StringBuffer();
			sb.append((out) ? "send:" : "recv:");

			if (data.length() > MAX_LOG_DATA_LENGTH) 
			{
				// Example: a 300-character message is logged as "send:" followed by its first 256
				// characters.
				logDebug(sb.toString() + data.substring(0, MAX_LOG_DATA_LENGTH));
			} 
			else 
			{
				logDebug(sb.append(data).toString());
			}
		}
	}

	private String createMessage(String message) {
		return '[' + name + "] " + message;
	}
}

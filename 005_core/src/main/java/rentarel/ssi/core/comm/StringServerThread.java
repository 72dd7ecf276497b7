package rentarel.ssi.core.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Abstract class for implementing a threaded socket server using the
 * {@link java.nio.channels.SocketChannel SocketChannel} class.
 */
public abstract class StringServerThread implements Server {

	private static final int MAX_SELECTION_KEYS = 63;
	private static final int NUM_ACCEPT_KEYS = 1;
	private static final int MAX_READ_KEYS = MAX_SELECTION_KEYS  - NUM_ACCEPT_KEYS;
	private static final ByteBuffer CLOSE_TOKEN = ByteBuffer.allocate(0);

	private static int next_id = 1;
	private final Logger logger = Logger.getLogger(getClass());
	/**
	 * The delimiter byte that separates commands.
	 */
	private final byte delim;
	private final ByteBuffer delimBuffer;
	/**
	 * Number of bytes to allocate to the read buffer of each connection.
	 */
	private final int bufferSize;
	/**  Port to listen for connections on */
	private final int port;
	/**
	 * The ServerSockerChannel.  This instance is creted when the start() method
	 * is called to start the server and is set to null if stopListening() is
	 * called. @see #stopListening()
	 */
	private ServerSocketChannel ssc = null;
	/** The Selector instance to check connections for activity */
	private final Selector selector;
	/** The thread running the selectorLoop method */
	private final Thread serverThread;
	private final HashSet pendingWritableKeys = new HashSet();

	/**
	 * Creates a new server with a read buffer of default size.
	 * @param port the port to listen at
	 * @param delim the delimiter to seperate commands with
	 * @throws java.io.IOException thrown if the server could not open a selector
	 */
	public StringServerThread(final int port, final byte delim)
			throws IOException {
			this(port, delim, 256);
		}

	/**
	 * Creates a server with the specified buffer size
	 * @param port
	 * @param delim
	 * @param bufferSize
	 * @throws java.io.IOException
	 */
	public StringServerThread(final int port, final byte delim,
			final int bufferSize) throws IOException {
		this.port = port;
		this.delim = delim;
		this.delimBuffer = ByteBuffer.wrap(new byte[]{this.delim});
		this.bufferSize = bufferSize;
		this.serverThread = new Thread(new Runnable() {
			public void run() {
				selectorLoop();
			}
		}, "ServerThread:" + port);
		this.selector = Selector.open();
	}

	/**
	 * Opens a ServerSocker Channel at the port specified in the constructor.
	 * Creating and starting a thread that loops the selectorLoop() method to
	 * check for new connections, read from connected clients, and write to
	 * connected clients if they have data to send.  This thread remains open
	 * until the stopServing() method is called.
	 * @throws java.io.IOException
	 */
	public void start() throws IOException {
		assert ssc == null;
		ssc = ServerSocketChannel.open();
		ssc.socket().bind(new InetSocketAddress(port));
		ssc.configureBlocking(false);
		ssc.register(selector, SelectionKey.OP_ACCEPT);
		logger.info("Listening on port " + port);
		// after stopListening() the thread still runs, so it only has to see the new channel
		if (serverThread.isAlive()) selector.wakeup(); else serverThread.start();
	}

	/**
	 * Stops the thread that waits for new connections and data from current
	 * connections.  There is nothing to prevent new connction attempts from
	 * waiting until the server is terminated.
	 */
	public void stopServing() {
		try {
			logger.debug("Closing selector");
			selector.close();
		} catch (ClosedSelectorException ex) {
			// Already closed
		} catch (IOException ex) {
			logger.error(ex);
		}
	}

	/**
	 * Stops listening for new connections, but does not close any connections.
	 * @see #start()
	 */
	public void stopListening() {
		assert ssc != null;
		try {
			ssc.close();
			ssc = null;
			// the port is released once the server thread deregisters the closed channel
			selector.wakeup();
		} catch (IOException ex) {
			logger.error(ex);
		}
	}

	/** @inheritDoc */
	public void write(final Object connection, final String message)
			throws IOException {
		SelectionKey key = (SelectionKey) connection;
		final ReadWriteBuffers buffers = (ReadWriteBuffers) key.attachment();
		try {
			if (message == null) {
				buffers.writeQueue.put(CLOSE_TOKEN);
				logger.debug(toIdString(key) + " close");
			} else {
				buffers.writeQueue.put(ByteBuffer.wrap(message.getBytes()));
				logger.debug(toIdString(key) + " send:" + message);
			}
			synchronized (pendingWritableKeys) {
				pendingWritableKeys.add(key);
			}
		} catch (InterruptedException e) {
			logger.error("write() interrupted", e);
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("write() interrupted");
		}
		selector.wakeup();
	}

	/** @inheritDoc */
	public void close(final Object connection) throws IOException {
		write(connection, null);
	}

	protected abstract void handleConnect(Object connection);
	protected abstract void handleClose(Object connection);
	protected abstract void handleRead(Object connection, StringBuffer msg)
			throws IOException;
	protected abstract void handleWrite(Object connection);

	protected void accept(final SelectionKey key) {
		try {
			SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();
			sc.configureBlocking(false);
			SelectionKey key2 = sc.register(selector, SelectionKey.OP_READ,
				new ReadWriteBuffers());
			logger.debug(toIdString(key2) + " connected");
			handleConnect(key2);
		} catch (IOException ex) {
			logger.error("accept() failed", ex);
		}
	}

	protected void read(final SelectionKey key) {
		SocketChannel sc = (SocketChannel) key.channel();
		try {
			final ReadWriteBuffers buffers = (ReadWriteBuffers) key.attachment();
			int bytesRead = sc.read(buffers.readBuffer);
			buffers.readBuffer.flip();
			if (bytesRead == -1) {
				logger.debug(toIdString(key) + " connection closed by client");
				close(key, sc);
			} else if (bytesRead > 0) {
				if (bytesRead == 1) {
					logger.debug("one byte read");
				}
				try {
					byte b;
					for (int i = 0; i < buffers.readBuffer.limit(); i++) {
						if ((b = buffers.readBuffer.get(i)) == delim) {
							buffers.stringBuffer.append(new String(buffers.pendingBytes.toByteArray()));
							buffers.pendingBytes.reset();
							logger.debug(toIdString(key) + " recv:" + buffers.stringBuffer.toString());
							handleRead(key, buffers.stringBuffer);
							buffers.stringBuffer.setLength(0);
						} else {
							buffers.pendingBytes.write(b);
						}
					}
					buffers.readBuffer.clear();
				} catch (IOException ex) {
					logger.error("Write failed", ex);
					close(key, sc);
				}
			} else {
				buffers.readBuffer.clear();
			}
		} catch (IOException ex) {
			if (ex.getMessage() == null) {
				logger.error("Read failed", ex);
			} else {
				logger.error("Read failed: " + ex.getMessage());
			}
			close(key, sc);
		}
	}

	private void close(final SelectionKey key, final SocketChannel sc) {
		try {
			sc.close();
		} catch (IOException ex) {
			logger.error("close() failed", ex);
		}
		key.cancel();
		handleClose(key);
	}

	protected void write(final SelectionKey key) {
		SocketChannel sc = (SocketChannel) key.channel();
		final ReadWriteBuffers buffers = (ReadWriteBuffers) key.attachment();
		ByteBuffer buffer = (ByteBuffer) buffers.writeQueue.peek();
		if (buffer == CLOSE_TOKEN) {
			close(key, sc);
		} else {
			try {
				delimBuffer.rewind();
				int total = buffer.remaining() + delimBuffer.remaining();
				if (sc.write(new ByteBuffer[] {buffer, delimBuffer}) == total) {
					try {
						buffers.writeQueue.take();
					} catch (InterruptedException e) {
						assert false;
					}
					if (buffers.writeQueue.isEmpty()) {
						key.interestOps(SelectionKey.OP_READ);
					}
					handleWrite(key);
				} else {
					logger.debug("All bytes were not written");
				}
			} catch (IOException ex) {
				logger.error("write() failed", ex);
				close(key, sc);
			}
		}
	}

	private String toIdString(final SelectionKey key) {
		ReadWriteBuffers buffers = (ReadWriteBuffers) key.attachment();
		StringBuffer buf = new StringBuffer(6);
		buf.append('[');
		String id = Integer.toString(buffers.id);
		for (int i = 0; i < 4 - id.length(); i++) {
			buf.append(' ');
		}
		buf.append(id);
		buf.append(']');
		return buf.toString();
	}
    
    /**
     * Implemented as a seperate thread, this loops waiting for client
     * connections, reading from connected clients, and sending data back
     * to clients that are writable.
     */
    private void selectorLoop() {
        try {
            while (true) {
                if (selector.select() > 0) {

                    Iterator iter = selector.selectedKeys().iterator();
                    while (iter.hasNext()) {
                        SelectionKey key = (SelectionKey) iter.next();
                        iter.remove();

                        if (key.isAcceptable()) {
                            accept(key);
                        } else if (key.isReadable()) {
                            read(key);
                        } else if (key.isWritable()) {
                            write(key);
                        } else {
                            logger.debug("unexpected operation");
                        }
                    }
                }
                	// keys with queued messages get write interest after each select
                    synchronized (pendingWritableKeys) {
                        if (!pendingWritableKeys.isEmpty()) {
                        	Iterator iter = pendingWritableKeys.iterator();
                        	while (iter.hasNext()) {
                        		SelectionKey key = (SelectionKey) iter.next();
                        		if (key.isValid() && !((ReadWriteBuffers) key.attachment()).writeQueue.isEmpty()) {
                        			key.interestOps(SelectionKey.OP_READ|SelectionKey.OP_WRITE);
                        		}
                        		iter.remove();
                        	}
                        }
                    }
            }
        } catch (ClosedSelectorException ex) {
            logger.debug("Selector closed, exit selectorLoop");
        } catch (IOException ex) {
            logger.error("select() failed", ex);
        }
    }
    
    public static void main(String[] args) throws Exception {
    	BasicConfigurator.configure();
    	Logger.getRootLogger().setLevel(Level.ALL);
    	new StringServerThread(1117, (byte) 0x00) {
    		protected void handleConnect(final Object connection) {
    		}
    		
   	  		protected void handleClose(final Object connection) {
    		}
   	  		
   	  		protected void handleRead(final Object connection, final StringBuffer msg) {
    			try {
       	  			if (msg.toString().equals("exit")) {
       	  				close(connection);
       	  			} else {
       	  				write(connection, msg.toString());
       	  			}
    			} catch (IOException ex) {
    			}
    		}
   	  		
   	  		protected void handleWrite(final Object connection) {
    		}
    	}.start();
    }
    
	protected class ReadWriteBuffers {

		public final int id = next_id++;
		public final ByteBuffer readBuffer =
				ByteBuffer.allocate(StringServerThread.this.bufferSize);
		public final StringBuffer stringBuffer = new StringBuffer();
		public final ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
		public final LinkedBlockingQueue writeQueue = new LinkedBlockingQueue();
		
	}
}

package rentarel.ssi.panicserv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.SocketConnectionToServer;
import rentarel.ssi.core.util.ListenerList;

/**
 * Client side of the panic server.
 * <p>
 * A <code>PanicClient</code> provides static helper methods to connect
 * to the Panic Server and to access the emergency stop services
 * provided by the server.
 *
 */
public class PanicClient {

	/**
	 * Counts successful connect() calls. Only the disconnect() that brings it back to zero closes
	 * the socket.
	 */
	private static int connectionCount=0;

	private static SocketConnectionToServer connection=null;

	private static String lastError=null;

	private static ListenerList listeners=new ListenerList();

	private static Set busyStates=new HashSet();

	/**
	 * True between a panic signal and a reset signal from the server. Lets listeners and busy
	 * states added later catch up on an active panic.
	 */
	private static volatile boolean signalNewListeners=false;

	private static String[] cmdArray=new String[0];


	/**
	 * Get the last error encountered by the panic server client.
	 *
	 * @return The last error encountered or null if there were no errors.
	 */
	public static String getLastError() {
		return(lastError);
	}

	/**
	 * Check whether the client is connected to the panic server or not.
	 *
	 * @return True if connected. False if not connected.
	 */
	public static boolean isConnected() {
		if (connection==null) return(false);
		return(!(connection.isClosed()));
	}

	/**
	 * Connect to the panic server.
	 *
	 * @return True on success. False on error.
	 */	
	public static boolean connect() {
		if (connection==null) {
			File panicServer=new File("PanicServer.jar");
			// The connection object is built once and reused across connects. It is cleared on
			// failure so the next connect() builds a fresh one.
			connection=new SocketConnectionToServer(cmdArray,PanicServer.PANIC_SERVER_PORT,System.out,System.err,"[PanicServer] ");
		}
		try {
			// The reader thread starts only when the socket is actually opened, so repeated
			// connects share one reader.
			if (connection.isClosed()) {
				connection.connect();
				InputStream in=connection.getInputStream();
				new ReadThread(in).start();
			}
			// Counted even when the socket was already open, so every successful connect needs a
			// matching disconnect.
			connectionCount++;
			return(true);
		}
		catch (IOException e) {
			lastError=e.getMessage();
			connection=null;
			return(false);
		}
	}

	/*
	 * Helper method for finding java.exe.
	 */
	private static String getJava() {
		String javaHome=System.getProperty("java.home");
		if (javaHome!=null) {
			return(new File(new File(javaHome),"bin/java").getAbsolutePath());
		} else {
			return("java");
		}
	}

	/**
	 * Set the command string array to be used to start the panic server
	 * from the client, if necessary.
	 *
	 * @param cmdArray The command string array.
	 */
	protected static void setCmdArray(String[] cmdArray) {
		PanicClient.cmdArray=cmdArray;
	}

	/**
	 * Disconnect from the panic server.
	 * <p>
	 * Each disconnect must be preceded by a connection; the connection
	 * is closed when the last connect has been matched by a disconnect.
	 *
	 * @return True on success. False on error.
	 */	
	public static boolean disconnect() {
		// Calling disconnect with the count at zero is a usage error and throws instead of going
		// negative.
		if (connectionCount==0) throw new IllegalStateException("Each disconnect must be preceeded by a connect");
		connectionCount--;
		try {
			if (connectionCount==0 && connection!=null) connection.disconnect();
			return(true);
		}
		catch (IOException e) {
			lastError=e.getMessage();
			return(false);
		}
	}

	/**
	 * Add a busy state for a panic client.
	 *
	 * @param busyState The busy state string.
	 */	
	public static void addBusyState(String busyState) {
		synchronized (busyStates) {
			if (!busyStates.contains(busyState)) {
				busyStates.add(busyState);
				// 'panic reset-able' user interfaces which missed previous signals should set busy state and status bar accordingly
				if (signalNewListeners) {
					Status.enterBusyState(busyState);
					Status.dispatchMessage("Emergency Stop must be reset","StatusBar");
				}
			}
		}
	}

	/**
	 * Remove a busy state for a panic client. If it doesn't exist,
	 * nothing happens.
	 * @param busyState The busy state string.
	 */	
	public static void removeBusyState(String busyState) {
		synchronized (busyStates) {
			busyStates.remove(busyState);
		}
	}

	/**
	 * Add a new panic state listener. Connects to the panic server
	 * if not yet connected. If a panic is currently signaled, the
	 * listener is notified right away.
	 *
	 * @param listener The panic state listener to be added.
	 * @return True on success. False on error.
	 */	
	public static boolean addPanicListener(PanicListener listener) {
		if (!isConnected()) connect();
		if (!isConnected()) {
			lastError="Panic server not connected";
			return(false);
		}
		synchronized (listeners) {
			// Notified before being added, under the same lock the reader uses, so the listener
			// gets exactly one panic call for the current signal.
			if (signalNewListeners) listener.panicSignaled();
			listeners.add(listener);
			// The server is told REGISTER only for the first listener and UNREGISTER (below) only
			// when the last one leaves, so it sees one registration per process.
			if (listeners.getListenerCount()==1) return(write(PanicServer.REGISTER));
			else return(true);
		}
	}

	/**
	 * Remove a panic state listener. If there are no listeners remaining,
	 * the client unregisters from the panic server.
	 *
	 * @param listener The panic state listener to be removed.
	 * @return True on success. False on error.
	 */	
	public static boolean removePanicListener(PanicListener listener) {
		if (!isConnected()) connect();
		if (!isConnected()) {
			lastError="Panic server not connected";
			return(false);
		}
		synchronized (listeners) {
			listeners.remove(listener);
			if (listeners.getListenerCount()==0) return(write(PanicServer.UNREGISTER));
		}
		return(true);
	}

	/*
	 * Write a byte followed by the delimiter to the panic server,
	 * e.g. register or unregister.
	 */
	private static boolean write(int state) {
		try {
			OutputStream out=connection.getOutputStream();
			// Wire format: one command byte followed by DELIMITER (0).
			out.write(state);
			out.write(PanicServer.DELIMITER);
			out.flush();
			return(true);
		}
		catch (IOException e) {
			lastError=e.getMessage();
			return(false);
		}
	}

	/*
	 * A read thread is required to read the data being sent from the panic server,
	 * e.g. a panic or reset signal.
	 */
	private static class ReadThread extends Thread {

		private InputStream in;

		public ReadThread(InputStream in) {
			super("PanicServer Reader");
			this.in=in;
		}

		public void run() {
			try {
				while (true) {
					int ch=in.read();
					// End of stream means the server went away. The loop ends and the connection
					// is closed below.
					if (ch==-1) break;
					if (ch==PanicServer.PANIC_SIGNAL) {
						// Set under the listener lock before notifying, so a listener added later
						// sees the panic exactly once.
						synchronized (listeners) {
							signalNewListeners=true;
							EventListener[] listenerList=listeners.getListenerList();
							for (int n=0;n<listenerList.length;n++) {
								((PanicListener)listenerList[n]).panicSignaled();
							}
						}
						synchronized (busyStates) {
							Iterator iterator=busyStates.iterator();
							while (iterator.hasNext()) {
								Status.enterBusyState((String)iterator.next());
							}
							Status.dispatchMessage("Emergency Stop must be reset","StatusBar");
						}
					} else if (ch==PanicServer.PANIC_RESET) {
						signalNewListeners=false;
						synchronized (listeners) {
							EventListener[] listenerList=listeners.getListenerList();
							for (int n=0;n<listenerList.length;n++) {
								((PanicListener)listenerList[n]).panicReset();
							}
						}
						synchronized (busyStates) {
							Iterator iterator=busyStates.iterator();
							while (iterator.hasNext()) {
								Status.exitBusyState((String)iterator.next());
							}
						}
					}
				}
			} catch (IOException e) {
			}
			try {
				connection.disconnect();
			} catch (IOException e) {
			}
		}

	}

}

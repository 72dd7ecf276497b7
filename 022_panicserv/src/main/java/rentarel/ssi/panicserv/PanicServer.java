package rentarel.ssi.panicserv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.UIManager;

import rentarel.ssi.core.comm.ConnectionArrayHandler;
import rentarel.ssi.core.comm.SocketConnectionArray;

/**
 * A local server that allows multiple panic clients to listen and communicate with the same panic button.
 */
public final class PanicServer implements ConnectionArrayHandler, ActionListener {

	/** Long application name */
	public static final String LONG_APP_NAME="Rentarel/MSC Panic Server";
	
	private final static boolean VERBOSE=true;

	/** Port that the panic server listens on */
	public final static int PANIC_SERVER_PORT=7908;
	
	/** Panic server timeout */
	public static final int PANIC_SERVER_TIMEOUT=5000;

	private static final String PREF_PANIC_SERVER_PATH="path";
	
	/** Panic signal sent to all panic clients when panic button is pressed */
	public final static int PANIC_SIGNAL='S';
	
	/** Panic reset signal sent to all panic clients when panic button is reset */
	public final static int PANIC_RESET='T';
	
	/** Register characters signifying that a panic client wants to be registered */
	public final static int REGISTER='R';
	
	/** Unregister characters signifying that a panic client wants to be unregistered */
	public final static int UNREGISTER='U';
	
	/** Delimiting character */
	public final static int DELIMITER=0;
	
	private final SocketConnectionArray connArray;

	//-------------------------------------------------------------------------
	//  INSTANCE MEMBERS
	//-------------------------------------------------------------------------
	/** The panic dialog that acts as the panic button */
	private final JPanicDialog panicDialog;

	/** Number of listeners to the panic button */
	private int clientCount=0;
	
	/** Vector of client objects, indexed by the client's id */
	private final Vector clients=new Vector();
	
	/** Timer */
	private Timer timer=null;

	/** Number of panic clients registered */
	private int registered=0;
		
	/** Flag indicating if panic has been signaled */
	private boolean panicSignaled=false;

	//-------------------------------------------------------------------------
	//  MAIN
	//-------------------------------------------------------------------------

	/**
	 * Entry point into application.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {}
		try {
			// The constructor starts the dialog, socket and client threads, which keep the JVM
			// running after main returns. The process ends through autoClose().
			new PanicServer();
		}
		catch (IOException e) {
			System.err.println("Unable to start service on port " + PANIC_SERVER_PORT + 
											   ": " + e.getMessage());
			System.exit(1);
		}
	}


	//-------------------------------------------------------------------------
	//  CONSTRUCTION
	//-------------------------------------------------------------------------
	/**
	 * Create new PanicServer.
	 */
	public PanicServer() throws IOException {
		panicDialog=new JPanicDialog();
		panicDialog.addActionListener(this);
		// Keeps the stop button visible above every other window.
		panicDialog.setAlwaysOnTop(true);
		panicDialog.pack();
		panicDialog.setVisible(true);
		// Binding fails with IOException if the port is taken, for example by another running
		// server.
		connArray=new SocketConnectionArray(this,PANIC_SERVER_PORT);
		connArray.start();
		// Runs with zero clients, so a server nobody connects to exits after PANIC_SERVER_TIMEOUT
		// (5000 ms).
		startTimer();
	}


	//-------------------------------------------------------------------------
	//  EXTERNAL METHODS
	//-------------------------------------------------------------------------
	/*
	 * Auto close the panic server if it should - e.g. no clients remaining.
	 */
	private synchronized void autoClose() {
		// Cancels the timer only when clients exist, meaning one connected after the timer
		// started. In that case the server stays up.
		stopTimer();
		if (clientCount==0) {
			connArray.stop();
			panicDialog.close();
			if (VERBOSE) System.out.println("Exiting...");
			System.exit(0);
		}
	}

	//-------------------------------------------------------------------------

	/*
	 * Start the timer if it's not already started and there are no clients.
	 */
	private synchronized void startTimer() {
		// At most one timer exists. Closing the last client starts it again.
		if (timer==null && clientCount==0) {
			if (VERBOSE) System.out.println("Connection count at 0, auto-close timer started");
			timer=new Timer();
			timer.schedule(
				new TimerTask() {
					public void run() {
						autoClose();
					}
				},
				PANIC_SERVER_TIMEOUT);
		}
	}

	//-------------------------------------------------------------------------

	/*
	 * Stop the timer if it's not already stopped and there are clients.
	 */
	private synchronized void stopTimer() {
		if (timer!=null && clientCount>0) {
			if (VERBOSE) System.out.println("Auto-close timer stopped");
			timer.cancel();
			timer=null;
		}
	}

	//-------------------------------------------------------------------------

	/*
	 * Register a client with the panic server.
	 */
	private synchronized void register() {
		registered++;
	}

	//-------------------------------------------------------------------------

	/*
	 * Unregister a client with the panic server.
	 */
	private synchronized void unregister() {
		registered--;
	}

	//-------------------------------------------------------------------------

	/*
	 * Action event handler for the panic button. When the panic button signals a new
	 * panic state, a value of true is passed (signal panic), and when the button
	 * signals the panic state has been reset, false is passed.
	 *
	 * @param e The action event.
	 */
	public void actionPerformed(ActionEvent e) {
		// Any id other than STOP_EVENT is treated as a reset.
		if (e.getID()==JPanicDialog.STOP_EVENT) {
			assert(panicSignaled==false);
			panicSignaled=true;
		} else {
			assert(e.getID()==JPanicDialog.RESET_EVENT);
			assert(panicSignaled==true);
			panicSignaled=false;
		}
		synchronized (clients) {
			for (int n=0;n<clients.size();n++) {
				Client client=(Client)clients.get(n);
				// Slots of closed connections are null and are skipped.
				if (client!=null) client.signalPanic(panicSignaled);
			}
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Callback for new connections to the server.
	 *
	 * @param connectionID The ID used reference this connection.
	 */	
	public void connectionCreated(int connectionID) {
		try {
			Client client=new Client(connectionID,connArray.getInputStream(connectionID),connArray.getOutputStream(connectionID));
			if (VERBOSE) System.out.println(""+connectionID+" connected");
			synchronized (clients) {
				// A late joiner receives the current panic state before it is added to the list.
				if (panicSignaled) client.signalPanic(true);
				clientCount++;
				// Grows the vector so the connection id can be used as an index. Id 3 on a size-1
				// vector gives size 4, with slots 1 and 2 null.
				if (clients.size()<=connectionID) clients.setSize(connectionID+1);
				clients.set(connectionID,client);
				// The reader thread starts once the client is in the list.
				client.start();
			}
			stopTimer();
		} catch (IOException e) {
			System.err.println("Error getting IO streams: " + e.getMessage());
			connArray.closeConnection(connectionID);
		}
	}

	//-------------------------------------------------------------------------
	//  INNER CLASS - Client
	//-------------------------------------------------------------------------

	private class Client extends Thread {

		private final int id;
		/**
		 * Registration changes only on a real transition, so a repeated REGISTER or UNREGISTER
		 * does not change the server count.
		 */
		private int state=UNREGISTER;
		private InputStream in;
		private OutputStream out;
		
		public Client(int id,InputStream in,OutputStream out) {
			super("PanicServer client");
			this.id=id;
			this.in=in;
			this.out=out;
		}
		
		public void close() {
			synchronized (clients) {
				clientCount--;
				clients.set(id,null);
			}
			connArray.closeConnection(id);
			if (state==REGISTER) unregister();
			if (VERBOSE) System.out.println(""+id+" disconnected");
			startTimer();
		}
		
		/**
		 * Synchronized so a panic from the button and one from connectionCreated cannot interleave
		 * their bytes on the same stream.
		 */
		public synchronized void signalPanic(boolean signal) {
			try {
				out.write(signal ? PANIC_SIGNAL : PANIC_RESET);
				out.write(DELIMITER);
				out.flush();
			} catch (IOException e) {}
		}

		public void run() {
			try {
				// 0: expecting a command byte, 1: skipping until a delimiter or line end
				int state=0;
				while (true) {
					int ch=in.read();
					if (ch==-1) {
						break;
					}
					else if (state==0) {
						if (ch==REGISTER && this.state==UNREGISTER) {
							register();
							this.state=REGISTER;
						} else if (ch==UNREGISTER && this.state==REGISTER) {
							unregister();
							this.state=UNREGISTER;
						}
						// Only the first byte of a message is a command. "R\0", "R\n" and
						// "REGISTER\n" all register once, and the rest is skipped until a
						// delimiter or line end.
						if (ch!='\n' && ch!='\r' && ch!=DELIMITER) state=1;
					}
					else if (ch==DELIMITER) {
						state=0;
					}	else if (ch=='\n') {
						state=0;
					} else if (ch=='\r') {
						state=0;
					}
				}
			} catch (IOException e) {}
			// Runs on end of stream or read error. It frees the id's slot, drops any registration
			// and may restart the auto-close timer.
			close();
		}
		
	}

}

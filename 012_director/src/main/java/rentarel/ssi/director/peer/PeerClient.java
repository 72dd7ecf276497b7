package rentarel.ssi.director.peer;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.LinkedList;

import javax.swing.event.SwingPropertyChangeSupport;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.DataClient;
import rentarel.ssi.core.comm.DataClientListener;
import rentarel.ssi.core.comm.SocketDataClient;
import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.concurrent.Task;
import rentarel.ssi.core.util.concurrent.TaskCompletionHandler;
import rentarel.ssi.core.util.concurrent.TaskThread;

/**
 * A PeerClient connects to Peerserver to offload samples to the remote
 * instrument.
 */
public class PeerClient extends TaskThread
	implements DataClientListener
{
	private final String address;
	private final SocketDataClient dataClient;
	private final SwingPropertyChangeSupport pcs =
		new SwingPropertyChangeSupport(this);
	private final Logger logger;
	private boolean connected = false;
	private String status = null;
	private StatusCallback statusCallback;
	/**
	 * Entries are Object[] { PeerTask, TaskCompletionHandler }. Each response carrying "Result"
	 * completes the oldest entry, so responses must arrive in request order.
	 */
	private final LinkedList callbackQueue = new LinkedList();
	
	/**
	 * Creates a PeerClient to connect to the address specified. 
	 * 
	 * @param address The address of the Peer in <host>:<port> format
	 */
	public PeerClient(String address) throws UnknownHostException {
		super("PeerClientTaskThread:" + address);
		this.address = address;
		logger = Logger.getLogger(getClass() + "/" + address);
		
		int colon = address.indexOf(':');
		if (colon == -1)
			throw new UnknownHostException(address);
		
		String host = address.substring(0, colon);
		int port;
		try {
			port = Integer.parseInt(address.substring(colon + 1));
		} catch (Exception e) {
			throw new UnknownHostException(address);
		}
		
		dataClient = new SocketDataClient("PeerClient:" + address, host, port);
		// Automatic connecting is off, so a connection is made only through connect().
		dataClient.setAutoConnect(false);
		dataClient.setConnectOnWrite(false);
		dataClient.addDataClientListener(this);
		dataClient.start();
	}
	
	/**
	 * Returns the address of the connected peer.
	 * 
	 * @return The address of the Peer in <host>:<port> format
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * Registers a property change listener with the PeerClient for the
	 * following properties.
	 * <dl>
	 * <dt>connected</dt><dd>Enabled when the client connects or
	 * disconnects.</dd>
	 * <dt>status</dt><dd>Updated with a human-readable status message.</dd>
	 *
	 * @param listener The property change listener
	 * @see #removePropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	/**
	 * Removes a property change listener from the client.
	 * 
	 * @param listener A listener previously registered with
	 *		addPropertyChangeListener
	 * @see #addPropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
	
	/** Initiates the connection handling. */
	public void connect() {
		queue(new Task() {
			protected void run() throws Exception {
				// Already connected means nothing to do, so repeated connect calls are harmless.
				if (dataClient.isConnected())
					return;
				
				setStatus("Attempting to connect");
				
				try {
					dataClient.connect();
					setConnected(true);
					setStatus("Connected");
				} catch (Exception e) {
					setConnected(false);
					setStatus("Connect failed: " + e.getMessage());
					// Rethrown after the status update so the task itself reports failure.
					throw e;
				}
			}
		});
	}
	
	/** Disconnects from the data port. */
	public void disconnect() {
		try {
			// Runs on the caller's thread, not as a queued task. Errors while disconnecting are
			// ignored.
			dataClient.disconnect();
		} catch (IOException e) { }
	}
	
	/**
	 * Processes a sample in the instrument over the wire.
	 * 
	 * @param jobType Job type to process sample as
	 * @param sampleParams The sample TCL parameters
	 * @param path The path to save data under
	 * @param statusCallback Status callback
	 * @param taskCompletionHandler Callback on completion
	 */
	public void processSample(final String jobType,
			final TclParams sampleParams, final File path,
			final StatusCallback statusCallback,
			final TaskCompletionHandler taskCompletionHandler) {
		queue(new PeerTask(this) {
			protected void run() throws Exception {
				// Fails before anything is sent, so the handler is completed here rather than queued.
				if (!dataClient.isConnected()) {
					setError("Not connected", false);
					taskCompletionHandler.handleCompletion(this);
					throw new Exception("Not connected");
				}
				
				TclParams cmd = new TclParams();
				cmd.setCommand("Peer");
				cmd.putString("Action",  "ProcessSample");
				cmd.putString("JobType", jobType);
				// TclParams braces a path containing spaces, keeping it a single TCL word.
				cmd.putString("Path", path.toString());
				cmd.putString("Sample", sampleParams.toString());
				
				Logger.getLogger(PeerClient.class).debug("Sending to server peer: " +
						cmd.toString());
				
				// Replaced on every request, so unsolicited status messages go to the most
				// recently sent sample's callback.
				PeerClient.this.statusCallback = statusCallback;
				try {
					sendRequest(cmd.toString(), this, taskCompletionHandler);
				} catch (IOException e) {
					setError("Write to peer failed: " + e.getMessage(), false);
					taskCompletionHandler.handleCompletion(this);
					throw e;
				}
			}
		});
	}

	/**
	 * Updates the client connected state.
	 * 
	 * @param connected The connect state
	 */
	private void setConnected(boolean connected) {
		if (this.connected != connected) {
			this.connected = connected;
			// The old value is always the opposite of the new one, since the event fires only on a
			// change.
			pcs.firePropertyChange("connected", !connected, connected);
		}
	}
	
	/**
	 * Updates the client connection state.
	 * 
	 * @param status The new status
	 */
	private void setStatus(String status) {
		// Null-safe inequality check. The event fires only when the status actually differs.
		if (((status == null) && (this.status != null)) ||
			((status != null) && (!status.equals(this.status)))) {
			String oldStatus = this.status;
			this.status = status;
			pcs.firePropertyChange("status", oldStatus, status);
		}
	}
	
	/**
	 * Sends a request to the server peer and queues a callback for response.
	 * 
	 * @param data The data to transmit
	 * @param task The task
	 * @param taskCompletionHandler The task completion handler
	 */
	private void sendRequest(String data, PeerTask task,
			TaskCompletionHandler taskCompletionHandler) throws IOException {
		// Written before the callback is queued. If write throws, no entry is added.
		dataClient.write(data);
		
		Object[] queuedCallback = new Object[] { task,
			taskCompletionHandler };
		callbackQueue.addLast(queuedCallback);
	}
	
	/**
	 * Processes response from peer server and acts accordingly.
	 *
	 * @param cmd The request TCL
	 * @throws Exception May be thrown via task if an error occurs
	 */
	private void processRequestResponse(TclParams cmd) throws Exception {
		// A response with no pending request makes LinkedList.removeFirst throw
		// NoSuchElementException out of the task.
		Object[] callback = (Object[])callbackQueue.removeFirst();
		PeerTask task = (PeerTask)callback[0];
		TaskCompletionHandler completionHandler =
			(TaskCompletionHandler)callback[1];
		
		try {
			String result = cmd.getString("Result");
			// An "Error" result needs "Reason", and any "Fatal" key marks it fatal. A missing key
			// lands in the catch and is reported as a fatal parse error. Any other Result value
			// becomes the task result.
			if (result.equals("Error")) {
				boolean fatal = cmd.containsKey("Fatal");
				task.setError(cmd.getString("Reason"), fatal);
				completionHandler.handleCompletion(task);
			} else {
				task.setResult(result);
				completionHandler.handleCompletion(task);
			}
		} catch (Exception e) {
			task.setError("Error parsing result from peer: " +
					e.getMessage(), true);
			completionHandler.handleCompletion(task);
		}
	}
	
	/**
	 * Processes unsolicited messages from the peer.
	 *
	 * @param cmd The message from the peer
	 */
	private void processMessage(TclParams cmd) {
		// Only "Sample" messages with a "Status" key are acted on. Everything else is dropped.
		if (cmd.getCommand().equals("Sample")) {
			if (cmd.containsKey("Status") && (statusCallback != null)) {
				try {
					statusCallback.statusChanged(cmd.getString("Status"));
				} catch (KeyNotFoundException e) {
					// containsKey was checked above, so the key cannot be missing here.
					assert false;
				}
			}
		}
	} 		
	
	/** Implements the data client connect handling. */
	public void dataClientConnected(DataClient source) { }
	
	/** Implements the data client disconnect handling. */
	public void dataClientDisconnected(DataClient source) {
		queue(new Task() {
			protected void run() throws Exception {
				// Queued rather than run directly, so the state change is ordered with the
				// client's other queued tasks.
				setConnected(false);
				setStatus("Connection lost");
			}
		});
	}

	/** Implements the data client read handling. */
	public boolean dataClientRead(final DataClient source, final Object data) {
		queue(new Task() {
			protected void run() throws Exception {
				try {
					// Every read is handled as a queued task. A message with "Result" is a reply,
					// and anything else is unsolicited.
					TclParams cmd = new TclParams((String)data);
					if (cmd.containsKey("Result"))
						processRequestResponse(cmd);
					else
						processMessage(cmd);
				} catch (TclParseException e) {
					// Logged and rethrown so the task fails. No pending callback is consumed.
					logger.error("Unparseable result from slave peer: " + e.getMessage());
					throw e;
				}
			}
		});
		return true;
	}
}

package rentarel.ssi.director.peer;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.SwingUtilities;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.step.Step;
import rentarel.ssi.core.step.StepCaller;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.ProcessSampleStep;
import rentarel.ssi.director.Sample;

/**
 * LocalPeer represents the peer presented by the case worker itself.
 */
class LocalPeer implements Peer {
	/**
	 * Status while not serving. stopServing restores it.
	 */
	private static final String DEFAULT_STATUS = "Standalone mode";
	private final PeerManager peerManager;
	private final PeerProxy proxy;
	private final String name;
	private final int port;
	private final String address;
	private boolean busy = false;
	/**
	 * Never null. setStatus calls equals on it and every caller passes a non-null string.
	 */
	private String status = DEFAULT_STATUS;
	private PeerServer peerServer = null;
	private boolean starting = false;
	private final ProcessSampleStep processSampleStep;
	
	/**
	 * Initializes the local peer.
	 * 
	 * @param peerManager The owning peer manager
	 * @param proxy The peer connection to Robot Control
	 * @param name The name to use for the local peer on the network
	 * @param port The port number
	 * @param processSampleStep The processSampleStep instance for the peer
	 */
	public LocalPeer(PeerManager peerManager, PeerProxy proxy, String name,
			int port, ProcessSampleStep processSampleStep) {
		this.peerManager = peerManager;
		this.proxy = proxy;
		this.name = name;
		this.port = port;
		this.processSampleStep = processSampleStep;
		try {
			address = InetAddress.getLocalHost().getHostAddress() + ':' + port;
		} catch (UnknownHostException e) {
			throw new IllegalStateException();
		}
	}
	
	/** Returns the peer name. */
	public String getName() { return name; }
	
	/** Returns the peer network address. */
	public String getAddress() { return address; }
	
	/** Returns true if the peer is busy processing samples. */
	public boolean isBusy() { return busy; }
	
	/** Returns the current status. */
	public String getStatus() { return status; }

	/** Returns true if the peer is serving samples. */
	public boolean isServing() { return peerServer != null; }
	
	/** Returns true if the peer is connected to the peer network. */
	public boolean isConnected() {
		// The local peer needs no network link, so it always reports connected and connect does
		// nothing.
		return true;
	}
	
	/** Connects the peer to the network. */
	public void connect() {
	}

	/** Processes a sample within the instrument. */
	public void processSample(Job job, final Sample sample,
			final PeerCompletionHandler callback) {
		// Stays true until the completion callback runs, so findMatchingPeer skips this peer while
		// a sample is in progress.
		busy = true;
		
		File workingDirectory = job.getDirectory();
		// A null job directory means the working directory. A relative one is resolved against it.
		// An absolute one is used as is.
		if (workingDirectory == null)
			workingDirectory = WorkingDirectoryModule.getInstance().
				getWorkingDirectory();
		else if (!workingDirectory.isAbsolute())
			workingDirectory = new File(WorkingDirectoryModule.getInstance().
					getWorkingDirectory(), workingDirectory.getPath());

		File dataFile;
		String dataFilename = sample.getName();
		// Data file is "<name>_<position>", e.g. "S1_5". A null or empty name leaves just the
		// position.
		if (dataFilename != null && dataFilename.length() > 0) {
			dataFile = new File (workingDirectory,
					dataFilename + "_" + sample.getPosition().toString());
		} else {
			dataFile = new File (workingDirectory,
					sample.getPosition().toString());
		}
		processSampleStep.executeAndNotify(sample, job.getJobBean(), dataFile,
			new StepCaller() {
				public void executionComplete(Step s, boolean bOk) {
					busy = false;
					String msg = null;
					// On failure the message is the step's "Error" value or a fallback. On success
					// it stays null, as PeerCompletionHandler expects.
					if (bOk == false) {
						Object oErrMsg = s.getValue("Error");
						if (oErrMsg != null)
							msg = oErrMsg.toString();
						else
							msg = "ProcessSampleStep failed";
					}
					callback.handleCompletion(bOk, msg);
				}
			});
	}
	
	/** Stops the sample processing. */
	public void stopSample(boolean bEstop) {
		processSampleStep.stop(bEstop);
	}
	
	/** Starts hosting a TCP server for the peer protocol. */
	public void startServing() {
		// Only one server at a time. Calling again while serving or starting throws.
		if (peerServer != null || starting)
			throw new IllegalStateException("Already serving");
		
		// Entered here and exited by stopServing or by the failure path below, so it spans the
		// whole time spent serving.
		Status.enterBusyState("server");
		starting = true;

		// Start the connection up in another thread, since it may take a bit
		// to complete.
		status = "Changing to server mode";
		peerManager.firePeerUpdated(this, "status");
		// PeerServer is built off the calling thread. Its result is applied through invokeLater,
		// so peerServer and status change only on the Swing thread.
		new Thread("ServerModeChange") {
			public void run() {
				try {
					final PeerServer server = new PeerServer(peerManager.getModule(),
						name, port);
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Assigned before "serving" fires, so listeners calling isServing see
							// true.
							starting = false;
							peerServer = server;
							peerManager.firePeerUpdated(LocalPeer.this, "serving");
							setStatus("Server mode");
							Status.dispatchMessage(name + " serving on port " + port);
							try {
								// A failed announcement leaves the server running. Only the status
								// records the error.
								proxy.sendPeerUpdate(LocalPeer.this);
							} catch (PeerProxyException e) {
								setStatus("Server mode: " + e.getMessage());
							}
						}
					});
				} catch (final Exception e) { 
					// On failure peerServer stays null, so isServing remains false and a later
					// start is allowed.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setStatus("Standalone mode (Server mode failed: " +
									e.getMessage() + ")");
							starting = false;
							Status.exitBusyState("server");
						}
					});
				}
			}
		}.start();
	}

	/** Stops serving samples for the peer. */
	public void stopServing() {
		if (peerServer == null)
			throw new IllegalStateException("Not serving");
		
		// Closed and cleared before "serving" fires, so listeners see isServing false.
		peerServer.close();
		peerServer = null;
		
		peerManager.firePeerUpdated(LocalPeer.this, "serving");
		
		setStatus(DEFAULT_STATUS);
		
		Status.exitBusyState("server");
		
		Status.dispatchMessage(name + " no longer serving on port " + port);
		try {
			proxy.sendPeerUpdate(LocalPeer.this);
		} catch (PeerProxyException e) {
			setStatus(DEFAULT_STATUS + ": " + e.getMessage());
		}
	}

	/**
	 * Sets the peer status.
	 * 
	 * @param status The new status
	 */
	private void setStatus(String status) {
		// Fires only on an actual change, so repeated identical statuses produce no events.
		if (!this.status.equals(status)) {
			this.status = status;
			peerManager.firePeerUpdated(this, "status");
		}
	}


}

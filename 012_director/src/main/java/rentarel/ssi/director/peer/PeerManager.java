package rentarel.ssi.director.peer;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.director.DirectorModule;
import rentarel.ssi.director.JPauseDialog;
import rentarel.ssi.director.ProcessSampleStep;
import rentarel.ssi.director.util.ParseUtilities;

/**
 * Manages the local peer and the known remote peers.
 */
public class PeerManager {
	private final DirectorModule module;
	private final TclDataClient dataClient;
	private final boolean multiPeerEnabled;
	private final LocalPeer localPeer;
	private final PeerProxy peerProxy;
	private JPauseDialog pauseDialog = null;
	/**
	 * Keyed by Robot Control sender id, with the local peer under the null key. Insertion order
	 * puts the local peer first, then remote peers in order of first update.
	 */
	private final LinkedHashMap peerMap = new LinkedHashMap();
	private final ListenerList listeners = new ListenerList();
	
	/** Creates and initializes a PeerManager. */
	public PeerManager(DirectorModule module, TclDataClient dataClient, String name,
			int port) throws ModuleLoadException
	{
		this.module = module;
		this.dataClient = dataClient;
		// Multi-peer mode is exactly "a data client was supplied". PeerProxy receives it even when
		// null.
		this.multiPeerEnabled = dataClient != null;
		peerProxy = new PeerProxy(this, dataClient);

		ProcessSampleStep processSampleStep = new ProcessSampleStep(
				module.getCurrentInstrument(), module.getTclThread());
		localPeer = new LocalPeer(this, peerProxy, name, port, processSampleStep);
		// Stored in the map so peer counts, busy counts and iteration include the local peer.
		peerMap.put(null, localPeer);

		// Try connecting once to RobotControl to announce ourselves.
		try {
			// If this first announcement fails, the manager is not created and a
			// ModuleLoadException is thrown.
			peerProxy.sendPeerUpdate(localPeer);
		} catch (Exception e) {
			throw new ModuleLoadException("Unable to connect to RobotControl", e);
		}
	}

	/** Returns the number of peers currently registered. */
	public int getPeerCount() {
		return peerMap.size();
	}

	/** Returns an iterator of peers. */
	public Iterator getPeerIterator() {
		return peerMap.values().iterator();
	}
	
	/** Returns true if the peer manager is a multi-peer enabled manager. */
	public boolean isMultiPeerEnabled() { return multiPeerEnabled; }
	
	/** Returns the local peer. */
	public LocalPeer getLocalPeer() { return localPeer; }
	
	/**
	 * Returns true if all registered peers are busy.
	 */
	public boolean areAllPeersBusy() {
		// Includes the local peer. With no remote peers this is true exactly when the local peer
		// is busy.
		return getBusyPeerCount() == getPeerCount();
	}
	
	/**
	 * Returns the number of registered peers that are busy.
	 */
	public int getBusyPeerCount() {
		int busyPeers = 0;
		for (Iterator i = peerMap.keySet().iterator(); i.hasNext();) {
			Peer peer = (Peer)peerMap.get(i.next());
			if (peer.isBusy())
				++busyPeers;
		}
		return busyPeers;
	}
	
	/**
	 * Returns the first available peer whose name matches the given glob
	 * pattern. An empty or null pattern matches any available peer.
	 * 
	 * @param peerPattern The pattern identifying the peer(s)
	 * @return The matching peer or null if none is available
	 */
	public Peer findMatchingPeer(String peerPattern) {
		// See if we match the local peer first.
		boolean allPeers = (peerPattern == null) ||
			(peerPattern.length() == 0);
		
		// An idle local peer is preferred and need not be serving. It only has to match the
		// pattern.
		if (!localPeer.isBusy()) {
			if (allPeers)
				return localPeer;
			
			Logger.getLogger(PeerManager.class).
				debug("peerPattern = " + peerPattern +
						", localPeer.getName() = " +
						localPeer.getName());
			if (ParseUtilities.globMatch(peerPattern, localPeer.getName()))
				return localPeer;
		}
		
		// Iterate the peers and check each peer for a name and network
		// connection.
		for (Iterator i = peerMap.keySet().iterator(); i.hasNext();) {
			Peer peer = (Peer)peerMap.get(i.next());
			if (!peer.isBusy() && peer.isServing() && peer.isConnected()) {
				if (allPeers ||
					ParseUtilities.globMatch(peerPattern, peer.getName()))
					return peer;
			}
		}
		
		return null;
	}
	
	/**
	 * Signal the pause signal to RobotControl and all peers.
	 */
	public void pauseSystem() {
		// Local work stops first. A failed signal is only reported and never thrown.
		localPeer.stopSample(false);
		
		try {
			peerProxy.sendPauseSignal();
		} catch (PeerProxyException e) {
			Status.dispatchMessage("Failed to send Pause signal: " + e.getMessage());
		}
	}
	
	/** Signals the e-stop signal to all peers. */
	public void estopSystem() {
		localPeer.stopSample(true);
		
		try {
			peerProxy.sendEstopSignal();
		} catch (PeerProxyException e) {
			Status.dispatchMessage("Failed to send E-stop signal: " + e.getMessage());
		}
	}
	
	/**
	 * Adds a PeerManagerListener to register for peer management updates. The
	 * listener must remove itself from the listener list when it is 
	 * done by using the removePeerManagerListener method.
	 *
	 * @param listener The peer-related listener to add
	 */
	public void addPeerManagerListener(PeerListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes a previously registered peer manager listener.
	 *
	 * @param listener The peer-management listener to remove
	 */
	public void removePeerManagerListener(PeerListener listener) {
		listeners.remove(listener);
	}
	
	/** 
	 * Returns the singleton director module that can be used to
	 * obtain the current instrument and any other supporting
	 * information that may be needed for a sample job.
	 * 
	 * @return The director module for the application
	 */
	DirectorModule getModule() {
		return module;
	}
	
	/**
	 * This method is called by the peer proxy interface when an update for
	 * a peer has occurred. It updates the matching peer entry, creating a
	 * new one if necessary, and notifies the listeners.
	 * 
	 * @param senderId The identifier of the Robot Control instance
	 * @param peerName The name of the peer
	 * @param serving Whether the peer is serving samples
	 */
	void handlePeerUpdated(String senderId, String peerName, Boolean serving) {
		// Get a peer.
		RemotePeer peer = (RemotePeer)peerMap.get(senderId);
		// A new peer gets its fields before it is stored and announced, so only peerAdded fires,
		// with no separate update events.
		if (peer == null) {
			peer = new RemotePeer(this, senderId);
			if (peerName != null)
				peer.setName(peerName);
			if (serving != null)
				peer.setServing(serving);
			peerMap.put(senderId, peer);
			
			firePeerAdded(peer);
		} else {
			// A null argument means unchanged. An update event fires only for each field actually
			// given.
			if (peerName != null) {
				peer.setName(peerName);
				firePeerUpdated(peer, "name");
			}
			if (serving != null) {
				peer.setServing(serving);
				firePeerUpdated(peer, "serving");
			}
		}

		// Make sure if we're gonna connect, we connect.
		if ((serving != null) && serving && (!peer.isConnected()))
			peer.connect();
	}
	
	/**
	 * This method is called by the peer proxy interface when a peer has been
	 * deleted. It closes and removes the matching peer and notifies the
	 * listeners.
	 * 
	 * @param peerId Peer identifying the originating Robot Control instance
	 */
	void handlePeerDeleted(String peerId) {
		RemotePeer peer = (RemotePeer)peerMap.remove(peerId);
		// An unknown id is ignored. The peer is closed before listeners hear of its removal.
		if (peer != null) {
			peer.close();
			firePeerRemoved(peer);
		}
	}
	
	/**
	 * This method is called by the peer proxy interface when a signal comes
	 * in from another Robot Control instance, such as Emergency Stop.
	 * 
	 * @param signal The signal
	 * @param message The message sent with the signal
	 * @param percent How far the signal has progressed, in percent
	 */
	void handlePeerSignal(String signal, String message, int percent) {
	}
	
	
	/**
	 * Fires a peer add event.
	 * 
	 * @param peer The peer added to the manager
	 */
	void firePeerAdded(Peer peer) {
		// Listeners are called synchronously on the caller's thread, in ListenerList order.
		EventListener[] listenerList = listeners.getListenerList();
		for (int i = 0; i < listenerList.length; ++i)
			((PeerListener)listenerList[i]).peerAdded(peer);
	}
		
	/**
	 * Fires a peer remove event.
	 * 
	 * @param peer The peer removed from the manager
	 */
	void firePeerRemoved(Peer peer) {
		EventListener[] listenerList = listeners.getListenerList();
		for (int i = 0; i < listenerList.length; ++i)
			((PeerListener)listenerList[i]).peerRemoved(peer);
	}
	
	/**
	 * Fires a peer updated event.
	 * 
	 * @param peer The peer updated in the manager
	 * @param field The field updated for the peer
	 */
	void firePeerUpdated(Peer peer, String field) {
		EventListener[] listenerList = listeners.getListenerList();
		for (int i = 0; i < listenerList.length; ++i)
			((PeerListener)listenerList[i]).peerUpdated(peer, field);
	}
}

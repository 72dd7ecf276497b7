package rentarel.ssi.director.peer;

import java.util.EventListener;

/**
 * Defines the interface for listeners of peers.
 */
public interface PeerListener extends EventListener {
	/** Callback called for added peers. */
	void peerAdded(Peer peer);
	
	/** Callback called for removed peers. */
	void peerRemoved(Peer peer);
	
	/** Callback called for peers that were updated. */
	void peerUpdated(Peer peer, String field);
}

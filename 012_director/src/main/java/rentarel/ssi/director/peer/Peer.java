package rentarel.ssi.director.peer;

import rentarel.ssi.director.Job;
import rentarel.ssi.director.Sample;

/**
 * Defines the interface that a Peer (whether local or proxied) must support.
 */
public interface Peer {
	/** Returns the peer name. */
	String getName();
	/**
	 * Returns the network address for activities involving a network protocol.
	 */
	String getAddress();
	/** Returns true if the peer is busy processing samples. */
	boolean isBusy();
	/** Returns the status of the peer. */
	String getStatus();
	/** Returns true if the server is serving samples. */
	boolean isServing();	
	/** Returns true if the peer is connected to the peer network. */
	boolean isConnected();
	/** Connects the peer to the peer network. */
	void connect();
	/**
	 * Processes a sample within the instrument
	 * 
	 * @param sample The sample
	 * @param job The job for the peer
	 * @param completionHandler The callback for completion of the process
	 */
	void processSample(Job job, Sample sample,
			PeerCompletionHandler completionHandler);
	/** Stops the sample processing. */
	void stopSample(boolean emergency);
}

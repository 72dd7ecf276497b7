package rentarel.ssi.director.peer;

/**
 * LocalPeer passes a null errorMessage on success.
 */
public interface PeerCompletionHandler {
	/**
	 * Callback to indicate completion. The callback may or may not succeed,
	 * and may also send along an error message.
	 *
	 * @param success Whether the callback succeeded
	 * @param errorMessage Only specified if success is <code>false</code>
	 */
	void handleCompletion(boolean success, String errorMessage);
}

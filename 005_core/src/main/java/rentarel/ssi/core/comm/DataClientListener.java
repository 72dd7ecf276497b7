package rentarel.ssi.core.comm;

import java.util.EventListener;

/**
 * Event notification interface for {@link DataClient}.
 */
public interface DataClientListener extends EventListener {
	/**
	 * Notification that a connection has been established.
	 * 
	 * @param source identifies the client the caused the notification
	 */
	void dataClientConnected(DataClient source);

	/**
	 * Notification that a connection has been closed.
	 * 
	 * @param source identifies the client the caused the notification
	 */
	void dataClientDisconnected(DataClient source);

	/**
	 * Notification of a general, unsolicted response.
	 * 
	 * @param source identifies the client the caused the notification
	 * 
	 * @param response is the response from the device.
	 * 
	 * @return false if the caller did not process the data notification, true otherwise.
	 */
	boolean dataClientRead(DataClient source, Object response);
}

package rentarel.ssi.core.comm;

import java.io.IOException;

/**
 * Interface for writing to and closing client connections.
 **/
public interface Server {
	/**
	 * Closes the given connection.
	 */
	void close(Object connection) throws IOException;
	
	/**
	 * Writes a string to the given connection.
	 */
	void write(Object connection, String data) throws IOException;

}

/*
 * Checked exception for failures in reading or interpreting explored files; callers show its
 * message in a StringNode.
 */
package rentarel.ssi.explorer;

public class ExplorationException extends Exception {

	public ExplorationException() {
		super();
	}

	public ExplorationException(String message) {
		super(message);
	}

	public ExplorationException(Throwable cause) {
		super(cause);
	}

	public ExplorationException(String message, Throwable cause) {
		super(message, cause);
	}

}

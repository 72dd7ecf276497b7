/*
 * Checked exception thrown by PeerProxy when sending to RobotControl fails, usually wrapping the
 * IOException as its cause.
 */
package rentarel.ssi.director.peer;

/**
 * Thrown when PeerProxy encounters a problem.
 */

public class PeerProxyException extends Exception {

    public PeerProxyException(String message) {
        super(message);
    }

    public PeerProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public PeerProxyException(Throwable cause) {
        super(cause);
    }
    
}

/*
 * Stand-in for the javax.comm serial API, which no registry serves (see CommPortIdentifier).
 */
package javax.comm;

public class PortInUseException extends Exception {

    public PortInUseException(String message) {
        super(message);
    }

}

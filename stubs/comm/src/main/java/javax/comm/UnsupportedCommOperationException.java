/*
 * Stand-in for the javax.comm serial API, which no registry serves (see CommPortIdentifier).
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

    public UnsupportedCommOperationException(String message) {
        super(message);
    }

}

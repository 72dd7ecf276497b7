/*
 * Stand-in for the javax.comm serial API, which no registry serves (see CommPortIdentifier).
 */
package javax.comm;

public class NoSuchPortException extends Exception {

    public NoSuchPortException(String message) {
        super(message);
    }

}

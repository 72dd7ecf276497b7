/*
 * Checked exception carrying the name of a utility that the operating system does not provide.
 */
package rentarel.ssi.core.util;

public class UnsupportedPlatformUtilityException
    extends java.lang.Exception {
    public UnsupportedPlatformUtilityException() {
    }

    public UnsupportedPlatformUtilityException(String utility) {
        super(utility);
    }
    public String toString() {
        // Wraps the stored utility name in a fixed sentence; with no-argument construction the
        // name prints as null.
        return new StringBuilder().append("The utility '")
            .append(getMessage()).append("' is not supported")
            .append(" by the underlying operating system")
            .toString();
    }
}

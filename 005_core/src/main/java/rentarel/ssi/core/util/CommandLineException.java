/*
 * Checked exception whose message describes a command line parsing error.
 */
package rentarel.ssi.core.util;

public class CommandLineException extends Exception {

    public CommandLineException(String description) {
        super(description);
    }
}

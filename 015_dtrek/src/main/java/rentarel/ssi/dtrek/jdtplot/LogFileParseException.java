/*
 * Checked exception raised when a log file fails validation; its message appears in an error
 * dialog.
 */
package rentarel.ssi.dtrek.jdtplot;

public class LogFileParseException extends Exception {
    
    public LogFileParseException(String message) {
        super(message);
    }
    
    public LogFileParseException(String message, Throwable cause) {
        super(message, cause);
    }
    
}

/*
 * Parse error raised when a requested key is absent, quoting that key.
 */
package rentarel.ssi.core.tcl;

public class KeyNotFoundException extends TclParseException {

  public KeyNotFoundException(String key) {
    super("Key '" + key + "' not found");
  }

}

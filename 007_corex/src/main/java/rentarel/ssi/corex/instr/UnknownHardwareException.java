/*
 * Unchecked exception taking only a message, so callers need not declare it.
 */
package rentarel.ssi.corex.instr;

public class UnknownHardwareException extends RuntimeException {

  public UnknownHardwareException(String msg) {
    super(msg);
  }
}

/*
 * Checked exception for instrument failures, with the four usual message and cause constructors.
 */
package rentarel.ssi.corex.instr;

public class InstrumentException extends Exception {
  public InstrumentException() {}
  public InstrumentException(String msg) { super(msg); }
  public InstrumentException(String msg, Throwable cause) { super(msg, cause); }
  public InstrumentException(Throwable cause) { super(cause); }
}

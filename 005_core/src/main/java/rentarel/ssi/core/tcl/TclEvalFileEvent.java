/*
 * Notifying event that evaluates a script file by name when processed and stores the evaluation
 * output in result.
 */
package rentarel.ssi.core.tcl;

import tcl.lang.TclException;

public class TclEvalFileEvent extends TclNotifyEvent {

  protected final String file;

  public TclEvalFileEvent(TclThread tclThread, Object source, String fileName) {
    super(tclThread,source);

    file = fileName;
  }

  public int getType() {
    return EVAL_FILE;
  }

  public void processEvent() throws TclException {
    result = evalFile(file);
  }

  public String toString() {
    return "evalFile " + file;
  }
}

/*
 * Event that, when processed, records whether a script forms a complete Tcl command;
 * isCommandComplete reads the answer and is false before processing.
 */
package rentarel.ssi.core.tcl;

import tcl.lang.Interp;
import tcl.lang.TclException;

public class TclCommandCompleteEvent extends TclThreadEvent {

  protected final String script;
  protected boolean complete;

  public TclCommandCompleteEvent(Interp interp,String script) {
    this.script = script;
  }

  public int getType() {
    return 0;
  }

  public boolean isCommandComplete() {
    return complete;
  }

  public void processEvent() throws TclException {
    complete = commandComplete(script);
  }
}

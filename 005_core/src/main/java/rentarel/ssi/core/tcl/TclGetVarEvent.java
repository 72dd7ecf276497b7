/*
 * Event that reads the named Tcl variable into result when processed, passing 1 as the flags to
 * getVar.
 */
package rentarel.ssi.core.tcl;

import tcl.lang.TclException;

public class TclGetVarEvent extends TclThreadEvent {

  protected final String var;

  public TclGetVarEvent(String var) {
    this.var = var;
  }

  public int getType() {
    return GET_VAR;
  }

  public void processEvent() throws TclException {
    result = getVar(var, 1);
  }
}

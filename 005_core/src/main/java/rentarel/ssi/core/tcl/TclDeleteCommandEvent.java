/*
 * Event that removes the named Tcl command when processed; toString shows the name after
 * deleteCommand.
 */
package rentarel.ssi.core.tcl;

import tcl.lang.TclException;

public class TclDeleteCommandEvent extends TclThreadEvent {

  protected final String name;

  public TclDeleteCommandEvent(String name) {
    this.name = name;
  }

  public int getType() {
    return DELETE_COMMAND;
  }

  public void processEvent() throws TclException {
    deleteCommand(name);
  }

  public String toString() {
    return "deleteCommand "+name;
  }
}

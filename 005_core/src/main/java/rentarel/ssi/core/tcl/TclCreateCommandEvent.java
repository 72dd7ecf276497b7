/*
 * Event that registers a Tcl command under the given name when processed; toString shows the
 * command's own text after the word createCommand.
 */
package rentarel.ssi.core.tcl;

import tcl.lang.TclException;

public class TclCreateCommandEvent extends TclThreadEvent {

  protected final String name;
  protected final Command command;

  public TclCreateCommandEvent(String name,Command command) {
    this.name = name;
    this.command = command;
  }

  public int getType() {
    return CREATE_COMMAND;
  }

  public void processEvent() throws TclException {
    createCommand(name,command);
  }

  public String toString() {
    return "createCommand "+command.toString();
  }
}

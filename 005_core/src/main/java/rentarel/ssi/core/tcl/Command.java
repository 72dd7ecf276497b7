package rentarel.ssi.core.tcl;

import java.util.EventListener;

import rentarel.ssi.core.util.ListenerList;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * This abstract class provides a foundation for implementation of TCL commands.
 */
public abstract class Command implements tcl.lang.Command {

  /* lists of CommandListeners */
  ListenerList listeners = new ListenerList();
  
  /**
   * Invoked by the interpreter when this command is called.
   */
  public final void cmdProc(Interp interp, TclObject[] argv)
      throws TclException {

    // fire off command started event
    fireCommandStartedEvent(new CommandEvent(this, argv[0].toString(), null,
        true));

    // Only a TclException produces an error completion event. Other runtime exceptions propagate
    // with no completion event fired.
    try {

      // do your thing
      execute(interp, argv);

      // The result is read after execute, so it is whatever execute left in the interpreter.
      Object result = TclThread.convertToObject(interp, interp.getResult());

      // fire off command complete event
      fireCommandCompletedEvent(new CommandEvent(this, argv[0].toString(),
          result, false));
    } catch (TclException e) {
      // On failure the message goes in the result slot and error is true, which is what
      // getErrorMessage relies on.
      fireCommandCompletedEvent(new CommandEvent(this, argv[0].toString(), e
          .getMessage(), true));

      // rethrow exception
      throw e;
    }
  }

  /**
   * Execute the actual work.
   */
   protected abstract void execute(Interp interp, TclObject[] argv) throws TclException;

  
  /**
   * Add a CommandListener
   */
  public void addCommandListener(CommandListener listener) {
    listeners.add(listener);
  }

  /**
   * Remove a CommandListener
   */
  public void removeCommandListener(CommandListener listener) {
    listeners.remove(listener);
  }

  /**
   * Fire off a CommandEvent to indicate that the command is starting.
   */
  protected void fireCommandStartedEvent(CommandEvent event) {
    // The cast assumes every registered entry is a CommandListener.
    EventListener[] list = listeners.getListenerList();

    for (int i = 0; i < list.length; i++)
      ((CommandListener) list[i]).commandStarted(event);
  }

  /**
   * Fire off a CommandEvent to indicate that the command is finished.
   */
  protected void fireCommandCompletedEvent(CommandEvent event) {
    EventListener[] list = listeners.getListenerList();

    for (int i = 0; i < list.length; i++)
      ((CommandListener) list[i]).commandCompleted(event);
  }
}

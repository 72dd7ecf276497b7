package rentarel.ssi.core.tcl;

import java.util.EventListener;

/**
 * The interface to be implemented by classes that are interested in receiving
 * Command notifications.
 */
public interface CommandListener extends EventListener {

  /**
   * Called immediately before a command is executed.
   */
  public void commandStarted(CommandEvent commandEvent);

  /**
   * Called immediately after a command has completed.
   */
  public void commandCompleted(CommandEvent commandEvent);
}

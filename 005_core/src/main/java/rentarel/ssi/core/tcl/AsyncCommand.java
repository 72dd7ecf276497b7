package rentarel.ssi.core.tcl;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * A AsyncCommand is a extension to the Command class to provide an easily
 * configurable means of asychronous (or background) command execution.
 *
 * To execute work in the background, call executeInBackground from execute;
 * the supplied option and data are passed on to asyncExecute, which runs on
 * a separate thread.
 */
public abstract class AsyncCommand extends Command {

  /**
   * This field is guarded by this object's monitor. Only join and executeInBackground touch it.
   */
  Thread thread = null;


  /**
   * Derived classes must override this method. This method is invoked each time
   * this TCL command is executed.
   */
  protected abstract void execute(Interp interp, TclObject args[]) throws TclException;


  /**
   * Derived classes must override this method. This method is invoked on a
   * background thread by executeInBackground. userData is an Object list
   * containing <em>any</em> data. It's the responsibility of the derived class
   * to properly cast this array back to it's original object form and obtain
   * data from it.
   */
  protected abstract void asyncExecute(int opt, Object userData[]);

  /**
   * Waits for a running background thread to finish.
   */
  protected final synchronized void join() {
    // Interruption while waiting is deferred until the thread has finished; the interrupt status is
    // then restored.
    if (thread != null) {
      boolean interrupted = false;
      while (thread.isAlive()) {
        try {
          thread.join();
        } catch (InterruptedException exc) {
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }

      thread = null;
    }
  }

  protected final synchronized void executeInBackground(Interp interp, int opt, final Object userData[]) {
    // Only one background run at a time: the caller blocks until the previous asyncExecute has
    // finished.
    join();
    final int userOption = opt;
    // The interpreter result is set before the work starts. The command returns at once, without
    // the async outcome.
    interp.setResult("Async = true");

    thread = new Thread("AsyncCommand(" + this.toString() + ")") {
      public void run() {
        asyncExecute(userOption, userData);
      }
    };

    thread.start();
  }
}

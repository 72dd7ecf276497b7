package rentarel.ssi.core.step;

import javax.swing.SwingUtilities;

/**
 * Each instance of this class is associated with a runnable that is executed
 * within a new thread. The step ceases execution when the run method of the
 * runnable is complete.
 */

public class ThreadStep extends Step {

  // The runnable that is to be executed by this thread
  private final Runnable runnable;

  /**
   * Creates a new ThreadStep that will execute the specified runnable in a
   * thread.
   */
  public ThreadStep(String name, Runnable runnable) {
    super(name);
    this.runnable = runnable;
  }

  /**
   * Launches a thread that runs the runnable and then notifies the caller.
   */
  protected void execute() {
    // Executing stays true until the posted notifyCaller runs on the EDT.
    Runnable run = new Runnable() {
      public void run() {
        try {
          runnable.run();
          // The runnable's completion reports success, and an Exception it throws reports failure.
          // Each call to execute starts a new thread.
          notifyCaller(true);
        } catch (Exception e) {
          System.err.println("Exception caught in ThreadStep.execute: " + e.getMessage());
          notifyCaller(false);
        }
      }
    };
    Thread thread = new Thread(run, "ThreadStep " + getName());
    thread.start();
  }

  /**
   * Overriden to notify the caller on the EDT
   */
  protected void notifyCaller(final boolean status) {
    // The base notifyCaller must run on the EDT, but this is called from the worker thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ThreadStep.super.notifyCaller(status);
      }
    });
  }

}

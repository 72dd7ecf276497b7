package rentarel.ssi.core.event;

import java.util.EventListener;

/**
 * Defines the required methods for monitoring the status activity of a server
 * The methods described are based on a schedular style interface to monitor
 * timed and progress based actions.
 */
public interface StatusListener extends EventListener {

  /**
   * Inform listeners that a message has been received for display
   * 
   * @param server
   *          The name of the server generating message
   * @param message
   *          The message receved
   */
  public void messageDispatched(String server, String message);

  /**
   * Notify the listeners that a timed task has started
   * 
   * @param server
   *          The name of the server generating this event
   * @param timeInMs
   *          The amount of time to pass before the workStopped method should be
   *          called
   */
  public void timedWorkStarted(String server, int timeInMs);

  /**
   * Notify the listeners that an incremental task has started
   * 
   * @param server
   *          The name of the server generating this event
   * @param min
   *          The minimum index value
   * @param max
   *          The maximum index value
   */
  public void incrementalWorkStarted(String server, int min, int max);

  /**
   * Notify the listenes that an incremental task has progressed
   * 
   * @param steps
   *          The number of steps the task has moved forward
   */
  public void incrementalWorkSteps(int steps);

  /**
   * Notify the listeners that the current work has stopped, either by work
   * completion, or some other mechanisms such as a broadcast stop
   */
  public void workStopped();

  /**
   * Notify the listeners that the work state of a server has been gained by
   * some other process. In effect, the server is now busy doing something
   * outside of its normal operation and may throw an exception if certain
   * functions are called on the server (i.e. eval)
   * 
   * @param server
   *          The server now busy
   */
  public void busyStateGained(String server);

  /**
   * Notify the listeners that the work state of a server has been lost to some
   * other process.
   * 
   * @param server
   *          The server no longer busy
   */
  public void busyStateLost(String server);

}

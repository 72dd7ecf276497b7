package rentarel.ssi.image;

import com.jamonapi.Monitor;

/**
 * Wrapper for monitor
 */

public class ImageMonitor {
  private final Monitor mon;

  /**
   * Package-level instantiation for a null object (so
   * that stop() can be called and therefore we can remove
   * all tests for that)
   *
   */
  ImageMonitor() {
    mon = null;
  }
  
  ImageMonitor(Monitor monitor) {
    mon = monitor;
  }

  public void stop() {
    // With no monitor, stop does nothing, so callers need no null checks.
    if (mon != null) {
      mon.stop();
    }
  }
}

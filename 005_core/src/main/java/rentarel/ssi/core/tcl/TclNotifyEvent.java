package rentarel.ssi.core.tcl;

/**
 * Definition of a simple TclEvent that notifies listeners before the event
 * is processed and after it completes as well.
 *
 */
public abstract class TclNotifyEvent extends TclThreadEvent {

  /**
   * Thread whose listeners are told before and after this event is processed.
   */
  protected final TclThread tclThread;
  protected final Object source;

  public TclNotifyEvent(TclThread tclThread, Object source) {
    this.tclThread = tclThread;
    this.source = source;
  }

  public Object getSource() {
    return source;
  }

  /**
   * Default code for subclasses that do not override it.
   */
  public int getType() {
    return UNDEFINED;
  }

  /**
   * Notifies listeners before processing and, unless this is a
   * command-complete event, after processing.
   */
  public int processEvent(int flags) {
    // The processing notice goes out before the work. If super.processEvent throws, no completion
    // notice follows.
    tclThread.fireTclEventProcessing(this,source);
    int ret = super.processEvent(flags);
    // Type 0 events get the processing notice but never the completion notice.
    if (getType() != 0) {
      tclThread.fireTclEventCompleted(this,source);
    }
    return ret;
  }
}

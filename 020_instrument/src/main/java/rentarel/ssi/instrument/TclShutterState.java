package rentarel.ssi.instrument;

import java.math.BigDecimal;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.TclStreamAdapter;
import rentarel.ssi.core.comm.TclStreamBroadcaster;
import rentarel.ssi.core.comm.TclStreamEvent;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.instr.ShutterState;

/**
 * Represents the state variables of the main shutter.
 */
public class TclShutterState extends ShutterState {

  private final TclThread tclThread;

  /**
   * 
   * @param results
   *          the initial shutter state values
   */
  public TclShutterState(TclStreamBroadcaster tclStreams, TclThread tclThread,
      TclParams results) {

    // Every UID string goes through setState, which applies only the shutter keys it contains. The
    // initial results take the same path at the end of the constructor.
    tclStreams.addTclStreamListener("UID", new TclStreamAdapter() {
      // update local state from the received string
      public void tclStringReceived(TclStreamEvent event) {
        setState(event.getTclString());
      }
    });
    this.tclThread = tclThread;

    setState(results);
  }

  // update local state from the shutter values present in the results
  private void setState(TclParams results) {
    // Each key is optional. An absent key leaves the current value untouched and fires nothing.
    try {
      if (results.containsKey("ShutterState")) {
        String state = results.getString("ShutterState");

        /*
         * Update the Shutter state
         */

        // Get the previous state
        ShutterState.Position prevState = this.position;

        // Set the new state
        this.position = ShutterState.Position.valueOf(state);

        // update the status bar based on new and old state
        if (prevState.isOpen() && !this.position.isOpen()) {
          // Busy state is entered only on a closed-to-open change and left only on an
          // open-to-closed change, so enter and exit calls stay paired.
          Status.exitBusyState("shutter");
        } else if (!prevState.isOpen() && this.position.isOpen()) {
          Status.enterBusyState("shutter");
        }
        if (!prevState.equals(this.position)) {
          firePropertyChange("", prevState, this.position);
        }
      }

      if (results.containsKey("ShutterTime")) {
        BigDecimal prevValue = this.timeOpen;
        this.timeOpen = new BigDecimal(results.getString("ShutterTime"));
        // BigDecimal.equals compares scale, so 1.0 followed by 1.00 counts as a change and fires
        // an event.
        if (!this.timeOpen.equals(prevValue)) {
          this.firePropertyChange("TimeOpen", prevValue, this.timeOpen);
        }
      }

      if (results.containsKey("Time")) {
        BigDecimal prevValue = this.expTime;
        this.expTime = new BigDecimal(results.getString("Time"));
        if (!this.expTime.equals(prevValue)) {
          this.firePropertyChange("ExpTime", prevValue, this.expTime);
        }
      }

    } catch (TclParseException e) {
      // A parse failure skips the remaining keys, and values already set earlier in this call are
      // kept.
      e.printStackTrace();
    }
  }
}

/*
 * Exposes a goniometer state backed by a wrapped GonioState and a Tcl protocol. Tcl strings
 * arriving on the OnGetInstrumentParameters and UID streams are parsed by the subclass's
 * getPositions and stored in the wrapped state. Every property change of the wrapped state is
 * re-fired through the subclass's firePropertyChange. Reads go straight to the wrapped state.
 * setPosition validates the move, has the subclass build the Tcl command, runs it on the Tcl
 * thread and waits for it to finish.
 */
package rentarel.ssi.instrument;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import rentarel.ssi.core.comm.TclStreamAdapter;
import rentarel.ssi.core.comm.TclStreamBroadcaster;
import rentarel.ssi.core.comm.TclStreamEvent;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioState;

import tcl.lang.TCL;

/**
 * A class that uses a Tcl protocol to query and manage a gonio axis state.
 */

public abstract class TclGonioState extends GonioState {

  private final GonioState gonioState;
  private final TclThread tclThread;

  public TclGonioState(GonioState gonioState, TclStreamBroadcaster streams, TclThread tclThread) {
    this.gonioState = gonioState;
    TclStreamAdapter tclListener = new TclStreamAdapter() {
      public void tclStringReceived(TclStreamEvent evt) {
        // Each received string replaces the wrapped state's axis positions with those parsed by
        // the subclass.
        TclGonioState.this.gonioState.setAxisPositions(TclGonioState.this.getPositions(evt.getTclString()));
      }
    };
    streams.addTclStreamListener("OnGetInstrumentParameters", tclListener);
    streams.addTclStreamListener("UID", tclListener);

    gonioState.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        TclGonioState.this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
      }
    });
    this.tclThread = tclThread;
  }

  protected abstract void firePropertyChange(String propertyName, Object oldValue, Object newValue);

  public final GonioConfig getGonioConfig() {
    return gonioState.getGonioConfig();
  }

  public AxisPosition getPosition(Axis axis) {
    return gonioState.getPosition(axis);
  }

  protected abstract InstrTclParams getSetString(Axis axis, AxisPosition newPosition);

  public void setAxisPositions(Map axesToState) {
    // Positions cannot be set directly here; they change only through the Tcl stream listener.
    throw new UnsupportedOperationException();
  }

  public void setPosition(Axis axis, AxisPosition newPosition) {
    // Invalid moves are rejected before any Tcl command is built or queued.
    String reasonWhyNotValid = getPositionValid(axis, newPosition);
    if (reasonWhyNotValid != null) {
      throw new IllegalArgumentException(reasonWhyNotValid);
    }

    String comment = "# Move " + axis + " = " + newPosition + "\n";
    InstrTclParams params = getSetString(axis, newPosition);
    // The command text is rendered after the async flag is cleared, prefixed with a Tcl comment
    // line naming the axis and position.
    params.setAsync(false);
    TclEvalEvent evt = new TclEvalEvent(tclThread, this, comment + params.toString());
    // On the Tcl thread itself the event is queued at the head of the queue, otherwise at the
    // default position; both calls wait for the event to finish.
    if (tclThread.isCurrentThread()) {
      tclThread.queueEventAndWait(evt, TCL.QUEUE_HEAD);
    } else {
      tclThread.queueEventAndWait(evt);
    }
    // A Tcl evaluation error reaches the caller as an IllegalStateException carrying the Tcl
    // message.
    if (evt.hadError()) {
      throw new IllegalStateException(evt.getErrorMessage());
    }
  }

  /**
   * Returns null when the move is allowed, otherwise a reason. Checks run in order: the axis name
   * must exist in the gonio config, the position must be known, then the axis's own validator is
   * asked.
   */
  public String getPositionValid(Axis axis, AxisPosition newPosition) {
    String ret = null;
    if (getGonioConfig().getAxis(axis.getName()) == null) {
      ret = axis + " is not a known axis";
    }
    else if (!newPosition.isKnown()) {
      ret = "Cannot set the state to an unknown state (" + newPosition + ")";
    }
    else {
      ret = axis.getPositionValidator().getValid(newPosition, this);
      if (ret != null) {
        ret = axis + " is not valid: " + ret;
      }
    }
    return ret;
  }

  protected abstract Map getPositions(TclParams params);

}

/*
 * Callbacks a TclThread fires around the processing of an event for a given source.
 */
package rentarel.ssi.core.tcl;

import java.util.EventListener;

public interface TclListener extends EventListener {

  public void eventCompleted(TclThreadEvent event,Object source);
  public void eventProcessing(TclThreadEvent event,Object source);
}

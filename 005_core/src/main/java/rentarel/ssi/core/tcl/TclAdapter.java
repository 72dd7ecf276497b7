/*
 * No-op TclListener, so subclasses override only the callbacks they need.
 */
package rentarel.ssi.core.tcl;

public class TclAdapter implements TclListener {

	public void eventCompleted(TclThreadEvent event, Object source) {
	}

	public void eventProcessing(TclThreadEvent event, Object source) {
	}
}

/*
 * Callbacks for received messages, for the moment before execution, and for after execution with
 * its result.
 */
package rentarel.ssi.core.comm;

import java.util.EventListener;

public interface TclStreamListener extends EventListener {

    public void tclStringReceived(final TclStreamEvent e);
    public void executing(final TclStreamEvent e);
    public void executed(final TclStreamEvent e);
}

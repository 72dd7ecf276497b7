/*
 * No-op TclStreamListener so a subclass overrides only the callbacks it needs.
 */
package rentarel.ssi.core.comm;

public class TclStreamAdapter implements TclStreamListener {

    public void tclStringReceived(final TclStreamEvent e) {
    }

    public void executing(final TclStreamEvent e) {
    }

    public void executed(final TclStreamEvent e) {
    }
}

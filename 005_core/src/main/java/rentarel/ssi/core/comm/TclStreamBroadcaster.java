/*
 * Registration-only view of a stream source; listeners added with a command name hear only
 * messages carrying that command.
 */
package rentarel.ssi.core.comm;

public interface TclStreamBroadcaster {

    public void addTclStreamListener(final TclStreamListener l);
    public void addTclStreamListener(final String commandName, final TclStreamListener l);
    public void removeTclStreamListener(final TclStreamListener l);
    public void removeTclStreamListener(final String commandName, final TclStreamListener l);
}

/*
 * Carries a Tcl message to TclStreamListener callbacks; the two-argument constructor, used for
 * received and executing events, leaves result null, while the three-argument one, used for
 * executed events, adds the result.
 */
package rentarel.ssi.core.comm;

import java.util.EventObject;

import rentarel.ssi.core.tcl.TclParams;

public class TclStreamEvent extends EventObject {

    private final TclParams tclString;
    private final TclParams result;

    public TclStreamEvent(final Object source, final TclParams msg) {
        super(source);
        tclString = msg;
        result = null;
    }

    public TclStreamEvent(final Object source, final TclParams result, final TclParams msg) {
        super(source);
        this.result = result;
        tclString = msg;
    }

    public TclParams getTclString() {
        return tclString;
    }

    public TclParams getResult() {
        return result;
    }
}

/*
 * A base step that evaluates a scriptable's script on a Tcl thread and reports success when the
 * evaluation raised no error. run blocks the calling thread until the queued event has been
 * processed, so a runlist worker moves on only after the script finishes.
 */
package rentarel.ssi.dtrek.runlist;

import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Scriptable;

public abstract class TclRunStep extends AbstractRunStep {
    private final Scriptable scriptable;
    private final TclThread tclThread;

    public TclRunStep(String name, Scriptable scriptable, TclThread tclThread) {
        super(name);
        this.scriptable = scriptable;
        this.tclThread = tclThread;
    }

    public boolean run() {
        // The script is fetched from the scriptable anew on each run.
        TclEvalEvent event = new TclEvalEvent(tclThread, this, scriptable.getScript());
        tclThread.queueEventAndWait(event);
        // A false result ends the rest of a runlist in JRunlist.
        return !event.hadError();
    }
}

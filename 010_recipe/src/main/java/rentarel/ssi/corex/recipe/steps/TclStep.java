/*
 * Base class for steps that run a Tcl script. run evaluates getScript on the thread returned by
 * getTclThread, which is the default Tcl thread unless a subclass overrides it.
 */
package rentarel.ssi.corex.recipe.steps;

import org.apache.log4j.Level;

import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Scriptable;
import rentarel.ssi.corex.recipe.AbstractStep;

public abstract class TclStep extends AbstractStep implements Scriptable {
    /**
     * Queues an eval event and blocks until it has been handled. A reported error is then turned
     * into an unchecked exception so that the step fails.
     */
    public static void runTcl(TclThread thread, String script, AbstractStep step) {
        TclEvalEvent event = new TclEvalEvent(thread, step, script);
        event.setErrorLevel(Level.WARN);
        thread.queueEventAndWait(event);

        if (event.hadError()) throw new RuntimeException(event.getErrorMessage());
    }

    protected TclStep(String description) {
        super(description);
    }

    public void run() {
        runTcl(getTclThread(), getScript(), this);
    }

    protected TclThread getTclThread() {
        return TclThread.getDefaultInstance();
    }
}

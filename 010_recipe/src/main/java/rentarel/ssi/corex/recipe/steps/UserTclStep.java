/*
 * A Tcl step whose script and target thread name are editable properties, starting as an empty
 * script and the name default. run looks the thread up by that name each time.
 */
package rentarel.ssi.corex.recipe.steps;

import rentarel.ssi.core.tcl.TclThread;

public class UserTclStep extends TclStep {
    private String script;
    private String thread;

    public UserTclStep() {
        super("TCL Step");
        script = "";
        thread = "default";
    }

    protected TclThread getTclThread() {
        return TclThread.getInstance(thread);
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }
}

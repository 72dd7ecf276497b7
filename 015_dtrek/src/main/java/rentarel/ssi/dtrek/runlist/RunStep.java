/*
 * A runnable step with a display name and a Swing editor; JRunlist ends a run when run returns
 * false.
 */
package rentarel.ssi.dtrek.runlist;

import javax.swing.JComponent;

public interface RunStep {
    public abstract JComponent createEditor();

    public abstract boolean run();

    public abstract String getName();
}

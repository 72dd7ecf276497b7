/*
 * Keeps the Start action enabled only while no busy status is active, the job controller is not
 * running and the queue reports at least one ready job; triggering it calls start on the
 * controller. Each of those three inputs has a listener that recomputes the enabled state.
 */
package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.event.StatusAdapter;
import rentarel.ssi.director.JobController;

/**
 * <p><code>Action</code> for starting the job controller.</p>
 */
public class StartAction extends AbstractAction implements PropertyChangeListener {
    /** The standard Start icon **/
    public static final ImageIcon START_ICON = new ImageIcon(StartAction.class.getResource("/images/PlayNormal.gif"));

    private final JobController jc;
    /**
     * Mirrors the global busy status from the Status callbacks; it starts false, so until a busy
     * event arrives only running and readyCount decide.
     */
    private boolean busy = false;

    /**
     * Constructs a <code>StartAction</code>.
     * @param jc the <code>JobController</code>
     */
    public StartAction(JobController jc) {
        super("Start", START_ICON);
        this.jc = jc;
        putValue(Action.SHORT_DESCRIPTION, "Start processing checked jobs");
        updateState();
        Status.addStatusListener(new StatusAdapter() {
            public void busyStateGained(String message) {
                busy = true;
                updateState();
            }
            public void busyStateLost(String message) {
                busy = false;
                updateState();
            }
        });
        jc.addPropertyChangeListener("running", this);
        jc.getJobQueue().addPropertyChangeListener("readyCount", this);
    }

    /**
     * Runs the <code>Action</code>.
     */
    public void actionPerformed(ActionEvent e) {
        jc.start();
    }

    /**
     * Called to notify the action of property changes.
     */
    public void propertyChange(PropertyChangeEvent e) {
        updateState();
    }

    private void updateState() {
        boolean running = jc.isRunning();
        // For example, not busy and not running but with a readyCount of 0 leaves the action
        // disabled.
        boolean ready = jc.getJobQueue().getReadyCount() > 0;
        setEnabled(!busy && !running && ready);
    }
}

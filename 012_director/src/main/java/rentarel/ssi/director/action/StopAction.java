package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import rentarel.ssi.director.JobController;

/**
 * <p><code>Action</code> for stopping job controller execution.</p>
 */
public class StopAction extends AbstractAction implements PropertyChangeListener {
    /** The standard Stop icon **/
    public static final ImageIcon STOP_ICON = new ImageIcon(StopAction.class.getResource("/images/StopNormal.gif"));

    private final JobController jc;

    /**
     * Constructs a <code>StopAction</code>.
     * @param jc the <code>JobController</code>
     */
    public StopAction(JobController jc) {
        super("Stop", STOP_ICON);
        this.jc = jc;
        putValue(Action.SHORT_DESCRIPTION, "Stop as soon as possible");
        // Enabled exactly while the controller reports running. It follows the "running" property
        // rather than the click itself.
        updateState();
        jc.addPropertyChangeListener("running", this);
    }

    /**
     * Runs the <code>Action</code>.
     */
    public void actionPerformed(ActionEvent e) {
        // The action stays enabled until the controller fires a change to "running".
        jc.stop();
    }

    /**
     * Notifies the action of property changes.
     */
    public void propertyChange(PropertyChangeEvent e) {
        updateState();
    }

    private void updateState() {
        setEnabled(jc.isRunning());
    }
}

package rentarel.ssi.director.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import rentarel.ssi.core.ExitHookContext;
import rentarel.ssi.core.ExitHookManager;
import rentarel.ssi.core.SwingExitHook;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobController;
import rentarel.ssi.director.JobQueue;

/**
 * <p>Saves all jobs after prompting the user for confirmation.</p>
 */
public class JobSaveAllAction extends AbstractAction {
    private final JobController jc;
    private final JobSaveAction saveAction;
    private final Frame parentFrame;

    /**
     * Constructs an action that will save all jobs.
     * @param jc the JobController
     * @param saveAction the JobSaveAction to use for saving the data
     * @param parentFrame the parent Frame to use for displaying dialogs
     */
    public JobSaveAllAction(JobController jc, JobSaveAction saveAction, Frame parentFrame) {
        this.jc = jc;
        this.saveAction = saveAction;
        this.parentFrame = parentFrame;
        putValue("menuPath", "/File.acSave");
        putValue(Action.SHORT_DESCRIPTION, "Save all jobs");

        // Registering the prompt as a Swing exit hook offers unsaved jobs for saving on exit. The
        // hook returns false only when the user picks Cancel or closes the dialog.
        ExitHookManager.INSTANCE.addSwingHook(new SwingExitHook() {
            public boolean exit(ExitHookContext context) {
                return saveAllModifiedWithPrompt();
            }
        });
    }

    /**
     * Unsupported; use saveAllModifiedWithPrompt instead.
     */
    public void actionPerformed(ActionEvent e) {
        // Invoking this action directly always throws. Callers go through
        // saveAllModifiedWithPrompt.
        throw new UnsupportedOperationException();
    }

    /**
     * <p>Prompts the user to save each modified job.</p>
     * @return <code>false</code> if the user cancels the operation
     */
    public boolean saveAllModifiedWithPrompt() {
        JobQueue jq = jc.getJobQueue();
        int yn;
        // The row count is re-read on every pass. Unmodified jobs are skipped without a dialog.
        for(int r = 0; r < jq.getRowCount(); r++) {
            Job jr = jq.getJob(r);
            if(jr.getModified()) {
                boolean done = false;
                // If a Yes save reports failure, the same job is asked about again rather than
                // skipped. No moves on without saving.
                while(done == false) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Job ");
                    // The name is shown only when non-empty, and the file only when non-null. With
                    // neither, the text reads "Job has been modified.  Save?".
                    if(jr.getName() != null && jr.getName().length() > 0) {
                        sb.append("'"); sb.append(jr.getName()); sb.append("' ");
                    }
                    if(jr.getFile() != null) {
                        sb.append("at "); sb.append(jr.getFile()); sb.append(' ');
                    }
                    sb.append("has been modified.  Save?");
                    yn = JOptionPane.showConfirmDialog(parentFrame, sb.toString(), "Save Job", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    // Cancel stops at once. Jobs already saved earlier in the loop stay saved.
                    if(yn == JOptionPane.CANCEL_OPTION || yn == JOptionPane.CLOSED_OPTION) return false;
                    if(yn == JOptionPane.YES_OPTION) {
                        done = saveAction.save(jr);
                    } else {
                        done = true;
                    }
                }
            }
        }
        return true;
    }
}

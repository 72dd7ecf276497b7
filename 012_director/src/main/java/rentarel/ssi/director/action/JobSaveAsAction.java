/*
 * Saves one job to a file chosen by the user, either as a full XML job or as delimited sample
 * data. saveAs builds the file chooser once and reuses it, then maps the chosen filter to a format
 * and a default extension. It then runs a chain of checks (a data-loss warning for text formats,
 * refusal of a file already bound to a queued job, an overwrite confirmation), and any of them can
 * end it with false. Only the XML path binds the job to the file and clears its modified flag,
 * while both formats remember the parent directory through the module.
 */
package rentarel.ssi.director.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.director.JJobQueueTable;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobController;
import rentarel.ssi.director.JobQueue;
import rentarel.ssi.director.util.XMLUtilities;

/**
 * <p>Saves selected job in the specified file.</p>
 */
public class JobSaveAsAction extends SelectedRowAction {
    public static final ImageIcon ICON = new ImageIcon(JobSaveAsAction.class.getResource("/images/FileSaveAs16.gif"));

    public static final FileFilter JOB_FILTER = new FileFilter(new String[] { "job", "xml"}, "Job");
    public static final FileFilter CSV_FILTER = new FileFilter("csv", "CSV (Comma delimited)");
    public static final FileFilter TXT_FILTER = new FileFilter(new String[] { "txt", "tab"}, "Text (Tab delimited)");
    
    private final JobController jc;
    private final Frame parentFrame;
    private JFileChooser fc = null;

    /**
     * Constructs a JobSaveAsAction.
     * @param jq the JobQueueTable
     * @param jc the JobController
     * @param parentFrame the parent Frame to use for displaying dialogs
     */
    public JobSaveAsAction(JJobQueueTable jq, JobController jc, Frame parentFrame) {
        super(jq, "Save Job As...", ICON);
        this.jc = jc;
        this.parentFrame = parentFrame;
        putValue("menuPath", "/File.acSave");
        putValue(Action.SHORT_DESCRIPTION, "Save selected job to a new file");
        // Enabled only when exactly one table row is selected.
        setSelectedRowRange(1, 1);
    }

    /**
     * Saves the selected job.
     */
    public void actionPerformed(ActionEvent e) {
        Job j = jc.getJobQueue().getSelectedJob();
        if(j == null) return;
        saveAs(j);
    }

    // Handles the "Save As" sequence.
    // Returns true if the job was written
    /**
     * <p>Saves a job by querying the user for a file with a <code>JFileChooser</code>.</p>
     * @param j the job
     * @return   <code>true</code> if the job was saved
     */
    public boolean saveAs(Job j) {
        JobQueue jq = jc.getJobQueue();
        int yn;
        // The chooser is built on first use and kept, so later calls reopen it in the last
        // directory with the last filter; only the first call starts from restoreJobPath.
        if(fc == null) {
            fc = new JFileChooser(jc.getModule().restoreJobPath());
            // With the accept-all filter off, the chosen filter is meant to be one of these three;
            // the identity checks below throw on anything else.
            fc.setAcceptAllFileFilterUsed(false);
            fc.addChoosableFileFilter(JOB_FILTER);
            fc.addChoosableFileFilter(CSV_FILTER);
            fc.addChoosableFileFilter(TXT_FILTER);
            fc.setFileFilter(JOB_FILTER);
        }
        fc.setSelectedFile(new File(j.getName()));
        int option = fc.showSaveDialog(parentFrame);
        if(option != JFileChooser.APPROVE_OPTION) return false;
        File f = fc.getSelectedFile();

        // fm 0 selects the XML job format and 1 a delimited data-only format; xtn is appended only
        // when the name has no dot, so 'run1' under the CSV filter becomes 'run1.csv' while
        // 'run1.dat' is kept as typed.
        int fm = 0;
        String xtn = null;
        if(fc.getFileFilter() == JOB_FILTER) {
            fm = 0; xtn = "job";
        } else if(fc.getFileFilter() == TXT_FILTER) {
            fm = 1; xtn = "txt";
        } else if(fc.getFileFilter() == CSV_FILTER) {
            fm = 1; xtn = "csv";
        } else {
            throw new RuntimeException("Bad filter");
        }

        // if no extension, add it here
        if(f.getName().indexOf('.') == -1)
            f = new File(f.getParent(), f.getName() + '.' + xtn);

        // Confirm that a data-only format is to be used
        if(fm != 0) {
            yn = JOptionPane.showConfirmDialog(
                parentFrame,
                "<html>The chosen file format only stores the sample data for the job.<br>Some information may be lost.<br><br>Continue?",
                "Continue?",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
            if(yn != JOptionPane.OK_OPTION) return false;
        }

        // Checked after the extension is added, so the final name is the one compared against
        // files held by jobs in the queue.
        if(jq.containsJobWithFile(f)) {
            JOptionPane.showMessageDialog(parentFrame,
                "<html>The file " + f + " could not be written.<br><br>"
                + "A file with that name is already open.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Confirm overwrite
        if(f.exists()) {
            yn = JOptionPane.showConfirmDialog(
                parentFrame,
                "<html>The file " + f + " already exists.<br><br>Overwrite?",
                "Confirm Overwrite?",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
            if(yn != JOptionPane.OK_OPTION) return false;
        }

        try {
            if(fm != 0) {
                FileWriter fw = new FileWriter(f);
                try {
                    // The delimiter follows the final file name, not the filter: a name ending in
                    // .csv gets commas and anything else gets tabs, so 'x.csv' chosen under the
                    // text filter is still comma-delimited.
                    int delim = f.getName().endsWith(".csv") ? ',' : '\t';
                    j.write(fw, delim);
                } finally {
                    fw.close();
                }
            } else {
                FileOutputStream out = new FileOutputStream(f);
                try {
                    XMLUtilities.writeJob(out, j);
                } finally {
                    out.close();
                }
                // An export to CSV or text leaves the job's file and modified flag untouched, so
                // the job still counts as unsaved.
                j.setFile(f);
                j.setModified(false);
            }
            jc.getModule().saveJobPath(f.getParentFile());
            return true;

        } catch(IOException ex) {
            // Failures while opening, writing or closing land here; setFile and setModified are
            // not reached, so the job keeps its prior state.
            JOptionPane.showMessageDialog(parentFrame,
                "<html>The file " + f + " could not be written.<br><br>"
                + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}

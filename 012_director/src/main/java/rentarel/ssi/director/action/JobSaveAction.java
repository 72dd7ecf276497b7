/*
 * Writes a job to its file as XML, handing off to JobSaveAsAction when the job has no file yet.
 * The save method returns whether the job ended up saved, which JobDeleteAction uses to stop a
 * delete when it returns false.
 */
package rentarel.ssi.director.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import rentarel.ssi.director.JJobQueueTable;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobController;
import rentarel.ssi.director.util.XMLUtilities;

/**
 * Action to save currently selected job to disk.
 */
public class JobSaveAction extends SelectedRowAction {
	
	public static final ImageIcon ICON = new ImageIcon(JobSaveAction.class.getResource("/images/FileSave16.gif"));
	
	private final JobController jc;
	private final JobSaveAsAction saveAsAction;
	private final Frame parentFrame;
	
	public JobSaveAction(final JJobQueueTable table, final JobController jc, final JobSaveAsAction saveAsAction, final Frame parentFrame) {
		super(table, "Save Job", ICON);
		this.jc = jc;
		this.saveAsAction = saveAsAction;
		this.parentFrame = parentFrame;

		putValue("menuPath", "/File.acSave");
		putValue(SHORT_DESCRIPTION, "Save selected jobs");
	}

	public void actionPerformed(final ActionEvent evt) {
		save(jc.getJobQueue().getSelectedJob());
	}
	
	/**
	 * Returns true without writing when the job is unmodified, and false when the write fails or
	 * saveAs returns false.
	 */
	public boolean save(final Job job) {
		if (job.getFile() == null)
			return saveAsAction.saveAs(job);
		
		if (job.getModified()) {
			try {
				// The modified flag is cleared only after writeJob returns, so a failed write
				// leaves the job marked as changed.
				XMLUtilities.writeJob(new FileOutputStream(job.getFile()), job);
				job.setModified(false);
				return true;
			}
			catch (IOException e) {
				// The IOException message follows an HTML line break in the dialog; the job stays
				// modified.
				JOptionPane.showMessageDialog(parentFrame, "<html>The job could not be written.<br><br>" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		return true;
	}
}

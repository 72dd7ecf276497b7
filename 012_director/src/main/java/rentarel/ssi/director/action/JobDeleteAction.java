package rentarel.ssi.director.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import rentarel.ssi.director.JJobQueueTable;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobController;

/**
 * Action to delete selected jobs.
 */
public class JobDeleteAction extends DeleteRowAction {
	
	private final JobController jc;
	private final JobSaveAction saveAction;
	private final Frame parentFrame;
	
	private JFileChooser fc = null;

	/**
	 * Constructor.
	 * @param table
	 */
	public JobDeleteAction(final JJobQueueTable table, final JobController jc, final JobSaveAction saveAction, final Frame parentFrame) {
		super(table);
		this.jc = jc;
		this.saveAction = saveAction;
		this.parentFrame = parentFrame;
		putValue(SHORT_DESCRIPTION, "Delete selected job");
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		// Only the queue's selected job is checked for unsaved changes, but the superclass removes
		// every selected table row.
		Job job = jc.getJobQueue().getSelectedJob();
		if (job == null)
			return;
		
		if (job.getModified()) {
			// Job has been modified, give user a chance to save changes before deleting
			StringBuffer s = new StringBuffer();
			s.append("Job ");
			if (job.getName() != null && job.getName().length() > 0) {
				s.append("'");
				s.append(job.getName());
				s.append("' ");
			}
			if (job.getFile() != null) {
				s.append("at ");
				s.append(job.getFile());
				s.append(' ');
			}
			s.append("has been modified.  Save?");
			int option = JOptionPane.showConfirmDialog(parentFrame, s.toString(), "Save Job", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Cancel aborts the delete. No deletes without saving. Yes deletes only if the save
			// succeeds, which may go through Save As.
			if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
				return;
			if (option == JOptionPane.YES_OPTION && !saveAction.save(job))
				return;
		}
		
		// Job has either not been modified or has already been saved, safe to delete now
		super.actionPerformed(evt);
	}	
}

/*
 * Loads jobs saved as XML from one or more chosen files and appends them to the job queue. A file
 * is rejected if the queue already holds a job for it; otherwise it is parsed with
 * XMLUtilities.readJob, bound to its file and marked unmodified. A single-file open reports its
 * error in detail and stops, while with several files the failures are gathered and listed
 * together once the loop ends.
 */
package rentarel.ssi.director.action;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobController;
import rentarel.ssi.director.JobQueue;
import rentarel.ssi.director.util.XMLUtilities;

/**
 * Action which initiates jobs to be loaded from disk.
 */
public class JobOpenAction extends AbstractAction {
	public static final ImageIcon ICON = new ImageIcon(JobOpenAction.class.getResource("/images/FileOpen16.gif"));
	
	public static final FileFilter JOB_FILTER = new FileFilter(new String[] { "job", "xml" }, "Job");
	public static final FileFilter CSV_FILTER = new FileFilter("csv", "CSV (Comma delimited)");
	public static final FileFilter TXT_FILTER = new FileFilter(new String[] { "txt", "tab" }, "Text (Tab delimited)");
	
	private final JobController jc;
	private final Frame parentFrame;
	
	/**
	 * Created on first use from the module's restored job path and reused afterwards.
	 */
	private JFileChooser fc = null;

	/**
	 * Constructor.
	 * @param jc
	 */
	public JobOpenAction(final JobController jc, final Frame parentFrame) {
		super("Job...", ICON);
		this.jc = jc;
		this.parentFrame = parentFrame;

		putValue("menuPath", "/File.abOpen/Open.alpha");
		putValue(SHORT_DESCRIPTION, "Open a job");
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		if (fc == null) {
			fc = new JFileChooser(jc.getModule().restoreJobPath());
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(true);
			fc.addChoosableFileFilter(JOB_FILTER);
			// The chooser offers JOB_FILTER and selects it as the current filter.
			fc.setFileFilter(JOB_FILTER);
		}
		
		if (fc.showOpenDialog(parentFrame) == JFileChooser.APPROVE_OPTION) {
			DefaultListModel fileListModel = new DefaultListModel();
			JobQueue jobQueue = jc.getJobQueue();
			File[] files = fc.getSelectedFiles();
			for (int i=0; i<files.length; i++) {
				try {
					// Rejects a file already open in the queue; the thrown message reaches the
					// error handling below like any read error.
					if (jobQueue.containsJobWithFile(files[i]))
						throw new Exception("A file with that name is already open.");
					Job job = XMLUtilities.readJob(new FileInputStream(files[i]), jc.getModule());
					// Binding the file lets JobSaveAction write back to it without asking for a
					// path, and clearing the flag makes the just-read job count as saved.
					job.setFile(files[i]);
					job.setModified(false);
					jobQueue.append(job, true, false);
				}
				catch (Exception e) {
					// The number of selected files, not of failures, decides: with one file a
					// detailed dialog is shown and the method returns.
					if (files.length == 1) {
						StringBuffer msg = new StringBuffer();
						msg.append("<html>There was a problem opening the job ");
						msg.append(files[0]);
						msg.append(".<br><br>");
						// Exceptions without a message show their stack trace text instead.
						if (e.getMessage() != null)
							msg.append(e.getMessage());
						else {
							StringWriter s = new StringWriter();
							e.printStackTrace(new PrintWriter(s));
							msg.append(s.getBuffer());
						}
						// The buffer's text starts with <html>, so the option pane renders the
						// <br> tags as line breaks.
						JOptionPane.showMessageDialog(parentFrame, msg, "Error Opening Job", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// With several files, each failed file is collected and the loop carries on.
					fileListModel.addElement(files[i]);
				}
			}
			
			// Report any files with errors
			if (fileListModel.size() > 0) {
				JList fileList = new JList(fileListModel);
				JPanel panel = new JPanel(new BorderLayout(5,5));
				panel.add(new JLabel("There were problems opening following job files:"), BorderLayout.NORTH);
				panel.add(fileList);				
				JOptionPane.showMessageDialog(parentFrame, panel, "Error Opening Jobs...", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}

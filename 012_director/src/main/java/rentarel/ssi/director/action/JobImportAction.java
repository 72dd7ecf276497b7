/*
 * Lets the user pick one or more tab- or comma-delimited files and turns each into a job in the
 * queue. Each file becomes a job named after the file, of the first job type the module returns,
 * filled by Job.read and then appended. Files that fail at any step are collected and shown
 * together in one error dialog after the loop, so one bad file does not stop the rest.
 */
package rentarel.ssi.director.action;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;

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
import rentarel.ssi.director.JobType;

/**
 * Action which allows jobs to be initiated by importing csv/txt files.
 */
public class JobImportAction extends AbstractAction {
	
	public static final ImageIcon ICON = new ImageIcon(JobImportAction.class.getResource("/images/FileOpen16.gif"));
	
	/**
	 * Filters offered in the chooser next to its default filter.
	 */
	static final FileFilter csvFilter = new FileFilter("csv", "CSV (Comma delimited)");
	static final FileFilter txtFilter = new FileFilter(new String[] { "txt", "tab" }, "Text (Tab delimited)");
	
	private final JobController jc;
	private final Frame parentFrame;
	
	/**
	 * Built on first use, starting in the module's restored job path, then reused so later opens
	 * keep the chooser's current directory.
	 */
	private JFileChooser fc = null;

	/**
	 * Constructor.
	 * @param jc
	 */
	public JobImportAction(final JobController jc, final Frame parentFrame) {
		super("Job...", ICON);
		this.jc = jc;
		this.parentFrame = parentFrame;

		// Same menuPath value as JobOpenAction.
		putValue("menuPath", "/File.abOpen/Open.alpha");
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		if (fc == null) {
			fc = new JFileChooser(jc.getModule().restoreJobPath());
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(true);
			fc.addChoosableFileFilter(txtFilter);
			fc.addChoosableFileFilter(csvFilter);
		}
		
		if (fc.showOpenDialog(parentFrame) == JFileChooser.APPROVE_OPTION) {
			File[] files = fc.getSelectedFiles();
			
			// Parse TXT/CSV files and add to job queue
			DefaultListModel fileListModel = new DefaultListModel();
			JobQueue jobQueue = jc.getJobQueue();
			for (int i=0; i<files.length; i++) {
				File file = files[i];
				try {
					// Each job is named after its file name and is of the first job type.
					Job job = jobQueue.createJob(file.getName(), (JobType)jc.getModule().jobPlugins().next());
					job.read(file);
					// Appended only after read succeeds, so a failing file never leaves a partly
					// read job in the queue.
					jobQueue.append(job, true, false);
				}
				catch (Exception e) {
					// The file itself is listed, so the error dialog shows its path rather than
					// the exception.
					fileListModel.addElement(file);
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

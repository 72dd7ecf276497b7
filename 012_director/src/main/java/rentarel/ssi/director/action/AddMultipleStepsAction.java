/*
 * Adds one sample per dewar position picked in a selection dialog to the job selected in the
 * queue, inserting them at the table's selected row or appending them. A queue listener keeps the
 * action enabled only while a job is selected. The same listener opens the dialog on its own
 * whenever a newly created job is queued. The dialog is built on first use and then reused.
 */
package rentarel.ssi.director.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import rentarel.ssi.core.Status;
import rentarel.ssi.director.JDewarSelectionDialog;
import rentarel.ssi.director.JJobTable;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobQueue;
import rentarel.ssi.director.Sample;
import rentarel.ssi.director.event.JobQueueAdapter;
import rentarel.ssi.robot.dewar.DewarProxy;
import rentarel.ssi.robot.dewar.DewarSample;

/**
 * Action used add multiple steps to selected job.
 */
public class AddMultipleStepsAction extends AbstractAction {

	private final Frame parentFrame;
	private final DewarProxy dewar;
	private final JobQueue jobQueue;
	private final JJobTable jobTable;
	
	/**
	 * Created on the first call to actionPerformed and reused by every later call.
	 */
	private JDewarSelectionDialog dewarSelectionDialog = null;
	
	/**
	 * Constructor.
	 * @param jobQueue jobs
	 * @param jobTable job step editor
	 */
	public AddMultipleStepsAction(final Frame parentFrame, final DewarProxy dewar, final JobQueue jobQueue, final JJobTable jobTable) {
		super("Add Multiple...", AddStepAction.ICON);
		this.parentFrame = parentFrame;
		this.dewar = dewar;
		this.jobQueue = jobQueue;
		this.jobTable = jobTable;
		putValue(SHORT_DESCRIPTION, "Add multiple steps");
		
		// Whenever the job selection changes, see if the action can be enabled or disabled.
		// When a job is first created, open the sample selection dialog
		jobQueue.addJobQueueListener(new JobQueueAdapter() {
			@Override
			public void onSelectionChanged(final JobQueue jobQueue, final Job deselectedJob, final Job selectedJob) {
				updateState();
			}
			
			@Override
			public void onNewJobQueued(final JobQueue jobQueue, final Job job) {
				// Only jobs flagged as just created open the dialog; passing a null event works
				// because actionPerformed never reads its argument.
				if (job.wasJustCreated())
					actionPerformed(null);
			}
		});
		
		// Sets the initial enabled state, since the listener only reacts to later selection
		// changes.
		updateState();
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		
		if (dewarSelectionDialog == null) {
			dewarSelectionDialog = new JDewarSelectionDialog(parentFrame, dewar);
			dewarSelectionDialog.pack();
			dewarSelectionDialog.setLocationRelativeTo(parentFrame);
		}

		// Everything below reads the selected job and the dialog's choices after this call
		// returns.
		dewarSelectionDialog.setVisible(true);

		// With no selected job the dialog has still been shown, but nothing is added.
		Job selectedJob = jobQueue.getSelectedJob();
		if (selectedJob == null)
			return;
		
		// Add steps to selected job
		int selectedRow = jobTable.getSelectedRow();
		// A null result adds nothing; each index is looked up in the dewar to get the position
		// copied into the new sample.
		int[] sampleIndexes = dewarSelectionDialog.getSelectedSamples();

		if (sampleIndexes != null) {
			for (int i=0; i<sampleIndexes.length; i++) {
				DewarSample dewarSample = dewar.getSample(sampleIndexes[i]);
				try {
					Sample sample = new Sample(selectedJob.getType(), selectedJob);
					sample.setPosition(dewarSample.getPosition());
					// With no selected row (-1) samples are appended; otherwise selectedRow is
					// post-incremented so samples keep their dialog order, e.g. row 3 with two
					// samples inserts at 3 and then 4.
					if (selectedRow == -1)
						selectedJob.addSample(sample);
					else
						selectedJob.addSample(sample, selectedRow++);
				}
				catch (Exception e) {
					// A failure on one sample is reported and the loop goes on with the next
					// index.
					Status.dispatchMessage("Unable to create Sample object: " + e, "Error");
				}
			}
		}
		
		// Keep the table's current row selected
		if (selectedRow != -1)
			jobTable.setRowSelectionInterval(jobTable.getSelectedRow(), jobTable.getSelectedRow());		
	}
	
	/**
	 * Enabled exactly when the queue has a selected job.
	 */
	private void updateState() {
		setEnabled(jobQueue.getSelectedJob() != null);
	}
}

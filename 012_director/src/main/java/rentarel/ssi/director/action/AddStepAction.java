/*
 * Inserts an empty row into the job step table through its MutableTableModel, either at the
 * selected row or after the last row. A queue listener enables the action only while a job is
 * selected. The alwaysAppend property forces insertion at the end whatever the selection.
 */
package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import rentarel.ssi.core.swing.table.MutableTableModel;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobQueue;
import rentarel.ssi.director.event.JobQueueAdapter;

/**
 * Action used to add a step to the selected job.
 */
public class AddStepAction extends AbstractAction {
	
	/**
	 * Also used by AddMultipleStepsAction for its own button; the image is loaded from the
	 * classpath relative to JobOpenAction.
	 */
	public static final ImageIcon ICON = new ImageIcon(JobOpenAction.class.getResource("/images/Add16.gif"));
	
	private final JobQueue jobQueue;
	protected final JTable table;
	/**
	 * When true, new rows always go after the last row; changes fire an alwaysAppend property
	 * change.
	 */
	private boolean alwaysAppend = false;
	
	/**
	 * Constructor.
	 * @param table job step editor
	 * @param jobQueue jobs
	 */
	public AddStepAction(final JTable table, final JobQueue jobQueue) {
		super("Add", ICON);
		this.table = table;
		this.jobQueue = jobQueue;
		putValue(SHORT_DESCRIPTION, "Add a step");
		
		// Whenever the job selection changes, see if the 'Add Step' button can be enabled or disabled.
		jobQueue.addJobQueueListener(new JobQueueAdapter() {
			@Override
			public void onSelectionChanged(final JobQueue jobQueue, final Job deselectedJob, final Job selectedJob) {
				updateState();
			}
		});
		
		updateState();
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		TableModel model = table.getModel();
		// Tables whose model is not a MutableTableModel are left unchanged.
		if (model instanceof MutableTableModel) {
			MutableTableModel tableModel = (MutableTableModel) model;
			int selectedRow = table.getSelectedRow();
			// With no selection (-1) or alwaysAppend set, the index is getRowCount, one past the
			// last row.
			if (alwaysAppend || selectedRow == -1)
				tableModel.insertRow(table.getRowCount());
			else {
				tableModel.insertRow(selectedRow);
				// Reselects the index passed to insertRow, so the table keeps a selection at that
				// position after the model changes.
				table.setRowSelectionInterval(selectedRow, selectedRow);
			}
		}
	}
	
	public boolean getAlwaysAppend() {
		return alwaysAppend;
	}
	
	public void setAlwaysAppend(final boolean alwaysAppend) {
		boolean oldValue = this.alwaysAppend;
		this.alwaysAppend = alwaysAppend;
		// Listeners get old and new values; property change support fires nothing when they are
		// equal.
		firePropertyChange("alwaysAppend", oldValue, alwaysAppend);
	}
	
	private void updateState() {
		setEnabled(jobQueue.getSelectedJob() != null);
	}
}

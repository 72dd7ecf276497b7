/*
 * Keeps the ordered list of queued jobs as a table model, one Job per row, and tracks a single
 * selected job. Column names, types and values come from one JobInfo built over java.lang.Object,
 * so every row shares the same columns. Whether a cell can be edited is asked of each row's own
 * job type instead. Selection changes and newly queued jobs are reported to JobQueueListeners.
 * Each added job is watched for its executing count so that the row's executing mask follows it.
 */
package rentarel.ssi.director;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.EventListener;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.director.event.JobQueueListener;
import rentarel.ssi.director.util.BeanWrapper;
import rentarel.ssi.director.util.ConcurrentProcessTableModel;

public class JobQueue extends ConcurrentProcessTableModel {
        private final JobController jobController;
        private final DefaultListSelectionModel selectionModel;
        /**
         * Column metadata shared by all rows; it is not tied to any job type.
         */
        private final JobInfo staticJobInfo;
        
        /**
         * Holds the last job announced through fireSelectionChanged, and is null when no row is
         * selected. Only the selection listener updates it; setSelectedJob never writes it
         * directly.
         */
        private Job selectedJob = null;
        
        private ListenerList jobQueueListeners = new ListenerList();

public JobQueue(JobController jobController)
{
        this.jobController = jobController;
        
        selectionModel = new DefaultListSelectionModel();
        // With single selection the minimum selection index is the one selected row, or -1 when
        // nothing is selected.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectionModel.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                        // Events fired while the selection is still adjusting are skipped, so
                        // listeners hear only the settled selection.
                        if (!e.getValueIsAdjusting()) {
                                int row = selectionModel.getMinSelectionIndex();
                                Job selectedJob = row == -1 ? null : (Job)getRow(row);
                                // The jobs are compared by identity, so selecting again the row of
                                // the job already selected fires nothing.
                                if (JobQueue.this.selectedJob != selectedJob) {
                                        Job oldSelectedJob = JobQueue.this.selectedJob;
                                        JobQueue.this.selectedJob = selectedJob;
                                        fireSelectionChanged(oldSelectedJob, selectedJob);
                                }
                        }
                }
        });
        
        // Wrapping java.lang.Object gives a column layout that does not depend on which plugin
        // types are loaded. Any failure here aborts construction.
        try {
                staticJobInfo = new JobInfo(new BeanWrapper(
                        "java.lang.Object", JobQueue.class.getClassLoader()));
        } catch (Exception ex) {
                throw new RuntimeException();
        }
}

public JobController
getJobController()
{
	return jobController;
}

public Job
getSelectedJob()
{
	return selectedJob;
}

public void
setSelectedJob(int row)
{
        // Only the selection model is changed here; the listener above then updates selectedJob
        // and notifies listeners.
        selectionModel.setSelectionInterval(row, row);
}

public Job
createJob(
String name,
JobType type)
throws Exception
{
        return new Job(name, type, this);
}

/**
 * Selection goes to the last row, getRowCount() - 1, so with three jobs queued before the call,
 * row 3 is selected. Listeners hear of the new job only after the selection has been handled.
 */
public void append(Job job, boolean selectThisJob, boolean fireNewJobQueued)
{
        add(job);
        if (selectThisJob)
                setSelectedJob(getRowCount() - 1);
        if (fireNewJobQueued)
                fireNewJobQueued(job);
}

/**
 * Every job entering through this method gets execListener on its executingCount property, which
 * keeps the row's executing mask in step with running executions.
 */
protected void add(int row, Object job)
{
        ((Job)job).addPropertyChangeListener("executingCount", execListener);
        super.add(row, job);
}

public Job getJob(int row)
{
        return (Job)getRow(row);
}

// ------------------------------------------------------------------------------------------------
//  N1-table model
// ------------------------------------------------------------------------------------------------

public boolean containsJobWithFile(File file)
{
	// Scans every row. A job whose file is null never matches, and the argument itself must not be
	// null because equals is called on it.
	for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
		File thisFile = getJob(rowIndex).getFile();
		if (file.equals(thisFile)) return true;
	}
	return false;
}

protected ListSelectionModel getSelectionModel()
{
        return selectionModel;
}

public void setSelectedRow(int row)
{
        selectionModel.setSelectionInterval(row, row);
}

public Object[] getColumnValueEnumeration(int column)
{
        return null;
}

public int getColumnCount()
{
        return staticJobInfo.getPropertyCount();
}

public String getColumnName(int column)
{
        return staticJobInfo.getPropertyDisplayName(column);
}

public Class getColumnClass(int column)
{
        return staticJobInfo.getPropertyType(column);
}

public Object getValueAt(int row, int column)
{
        Job job = getJob(row);
        return staticJobInfo.getPropertyValue(job, column);
}

public void setValueAt(Object value, int row, int column)
{
        Job job = getJob(row);
        try {
                // Failures while writing a property are printed and swallowed, so the table never
                // sees an exception from an edit.
                staticJobInfo.setPropertyValue(job, column, value);
        } catch (Throwable t) {
                t.printStackTrace();
        }
}

public boolean isCellEditable(int row, int column)
{
        // Editability comes from the row's own job type, unlike the column layout, which comes
        // from staticJobInfo.
        return getJob(row).getType().getJobInfo().isPropertyEditable(column);
}

// ------------------------------------------------------------------------------------------------
//  N1-concurrent-process-table-model
// ------------------------------------------------------------------------------------------------

protected Object createRow(int index)
{
        // Rows enter only through add, and this model never builds one on request.
        throw new UnsupportedOperationException();
}

protected boolean isRowReady(Object obj)
{
        Job job = (Job)obj;
        // A row counts as ready only while its job is active and has a positive ready count; for
        // example, an active job with readyCount 0 is not ready.
        return job.isActive() && job.getReadyCount() > 0;
}

/**
 * Marking a row done deactivates its job, and clearing done reactivates it.
 */
protected void setRowDone(Object obj, boolean rowDone)
{
        ((Job)obj).setActive(!rowDone);
}

/**
 * Finds the row holding obj by identity and stops at the first match. A negative propertyIndex
 * skips the cell update, and an object not in the queue is ignored.
 */
void propertyChanged(Object obj, int propertyIndex, boolean is_ready_state_property)
{
        int rowCount = getRowCount();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                if (obj == getRow(rowIndex)) {
                        if (is_ready_state_property)
                                fireReadyStateChanged(rowIndex);
                        if (propertyIndex >= 0)
                                fireTableCellUpdated(rowIndex, propertyIndex);
                        break;
                }
        }
}

public void addJobQueueListener(JobQueueListener jobQueueListener)
{
        jobQueueListeners.add(jobQueueListener);
}

public void removeJobQueueListener(JobQueueListener jobQueueListener)
{
        jobQueueListeners.remove(jobQueueListener);
}

private void fireNewJobQueued(Job job)
{
        // A listener that throws stops delivery to the listeners after it, here and in
        // fireSelectionChanged.
        EventListener[] listeners = jobQueueListeners.getListenerList();
        for (int i = 0; i < listeners.length; i++) {
                JobQueueListener jobQueueListener =
                        (JobQueueListener)listeners[i];
                jobQueueListener.onNewJobQueued(this, job);
        }
}

private void fireSelectionChanged(Job oldJob, Job newJob)
{
        EventListener[] listeners = jobQueueListeners.getListenerList();
        for (int i = 0; i < listeners.length; i++) {
                JobQueueListener jobQueueListener =
                        (JobQueueListener)listeners[i];
                jobQueueListener.onSelectionChanged(this, oldJob, newJob);
        }
}

/**
 * Reacts only when the count crosses zero. A change from 0 to 1 sets the mask and 1 to 0 clears
 * it, while 2 to 3 is ignored because the mask is already set.
 */
private PropertyChangeListener execListener = new PropertyChangeListener() {
	public void propertyChange(PropertyChangeEvent e) {
		// executing count changed from or to zero
		if ( (Integer)e.getNewValue() == 0 || (Integer)e.getOldValue() == 0 ) {
			Job job = (Job)e.getSource();
			// Scans all rows without stopping at the first match, and sets the mask on each row
			// holding this job.
			for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
				if (getJob(rowIndex) == job) {
					// The executing mask is set while the job has executions running and cleared
					// when none remain.
					toggleRowMask(rowIndex, EXECUTING_MASK, job.getExecutingCount() > 0);
				}
			}
		}
	}
};

}

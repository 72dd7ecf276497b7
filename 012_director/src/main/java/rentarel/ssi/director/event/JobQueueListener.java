/*
 * Declares two listener callbacks, each handed the JobQueue that raised it.
 */
package rentarel.ssi.director.event;

import java.util.EventListener;

import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobQueue;

public interface JobQueueListener extends EventListener {

	public void onNewJobQueued(JobQueue jobQueue, Job newJob);
	/**
	 * Both the previously selected job and the newly selected one are passed.
	 */
	public void onSelectionChanged(JobQueue jobQueue, Job oldSelectedJob, Job newSelectedJob);
}

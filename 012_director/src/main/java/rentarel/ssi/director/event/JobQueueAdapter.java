/*
 * Gives empty bodies for both job-queue callbacks, so a subclass overrides only the one it needs.
 */
package rentarel.ssi.director.event;

import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobQueue;

public class JobQueueAdapter implements JobQueueListener {

	public void onNewJobQueued(JobQueue jobQueue, Job newJob) {

	}

	public void onSelectionChanged(JobQueue jobQueue, Job oldSelectedJob, Job newSelectedJob) {

	}

}

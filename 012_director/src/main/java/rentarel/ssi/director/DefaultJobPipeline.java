/*
 * Gives a job plugin access to one job bean and the sample it runs on, and holds the last error,
 * warning and action that the run reported. These three values are written only through the
 * protected setters, so only subclasses record them, while callers read them and clear the error
 * and warning. A null value means nothing is pending.
 */
package rentarel.ssi.director;

import rentarel.ssi.core.Status;
import rentarel.ssi.director.plugin.job.JobPipeline;

public class DefaultJobPipeline implements JobPipeline
{
	private final Sample sample;
	private final Object jobBean;
	private String lastError = null;
	private String lastWarning = null;
	private String lastAction = null;

	public DefaultJobPipeline(Sample sample, Object jobBean)
	{
		this.sample = sample;
		this.jobBean = jobBean;
	}

	public Object getJob()
	{
		return jobBean;
	}

	public Object getSample()
	{
		return sample.getSampleBean();
	}

	public String getSampleName()
	{
		return sample.getName();
	}

	public boolean hasLastError()
	{
		return lastError != null;
	}

	public String getLastError()
	{
		return lastError;
	}

	public void clearLastError()
	{
		lastError = null;
	}

	public boolean hasLastWarning()
	{
		return lastWarning != null;
	}

	public String getLastWarning()
	{
		return lastWarning;
	}

	public void clearLastWarning()
	{
		lastWarning = null;
	}

	public String getLastAction()
	{
		return lastAction;
	}

	public void setSampleStatus(String status)
	{
		sample.setStatus(status);
		// Every status change is written to the sample's log right away, so the log follows each
		// step.
		sample.writeLog();
	}

	public void logInfo(String message)
	{
		// Info messages go to the global Status dispatcher, not to the sample log.
		Status.dispatchMessage(message);
	}

	protected void setLastError(String lastError)
	{
		this.lastError = lastError;
	}

	protected void setLastWarning(String lastWarning)
	{
		this.lastWarning = lastWarning;
	}

	protected void setLastAction(String lastAction)
	{
		this.lastAction = lastAction;
	}
}

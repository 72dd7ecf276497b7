package rentarel.ssi.director.jobplugins;

import java.io.File;

import rentarel.ssi.director.plugin.job.CompletionHandler;
import rentarel.ssi.director.plugin.job.JobPipeline;

/**
 * 
 * Scan Plugin Class 
 * 
 */
public class ScanJobPlugin extends DefaultJobPlugin {

	public ScanJobPlugin() {
		// Registered as "Scan" with the default action list.
		super("Scan", DEFAULT_ACTION_LIST);
	}

	/**
	 * Returns the type expected by this plugin's job (simple) Returns null if
	 * the plugin does not have any user-customizable properties
	 * 
	 * @return the properties JavaBean class for this plugin's job
	 */
	@Override
    public Class getJobClass() {
		// ScanJob extends RecipeJob, so a scan job also carries a default recipe.
		return ScanJob.class;
	}

	/**
	 *	Returns the type expected by this plugin's sample (simple) Returns null
	 *   if the plugin does not have any user-customizable properties
	 * 
	 * @return the properties JavaBean class for this plugin's sample
	 */
	@Override
    public Class getSampleClass() {
		// Shares the recipe plugin's Sample type for per-sample settings.
		return Sample.class;
	}

	/**
	 * Abort current execution
	 */
	@Override
    public void abort() {
		super.abort();
	}

	/**
	 * Returns successful processing queue indicator.
	 *  
	 * @return <code>true</code> to show successful processing queue
	 */
	public boolean isTargetable() {
		return true;
	}

	public boolean doProcessSample(File sampleDirectory, JobPipeline pipe, CompletionHandler cHandler) {
		ScanJob job = (ScanJob) pipe.getJob(); // grab job for scan and delta
		return false;
	}
}

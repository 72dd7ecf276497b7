package rentarel.ssi.director.jobplugins;

import java.io.File;

import rentarel.ssi.director.plugin.job.CompletionHandler;
import rentarel.ssi.director.plugin.job.JobPipeline;

/**
 * Test JobPlugin
 * 
 */
public class TestJobPlugin extends DefaultJobPlugin {

	private volatile boolean abort = false;

	public TestJobPlugin() {
		super("Test", DEFAULT_ACTION_LIST);
	}
	
	/**
	 * Returns the type expected by this plugin's job (simple) Returns null if the plugin does not have any user-customizable
	 * properties
	 * 
	 * @return the properties JavaBean class for this plugin's job
	 */
	@Override
    public Class getJobClass() {
		return TestJob.class;
	}

	/**
	 * Returns the type expected by this plugin's sample (simple) Returns null  if the plugin does not have any user-customizable
	 * properties
	 * 
	 * @return the properties JavaBean class for this plugin's sample
	 */
	@Override
    public Class getSampleClass() {
		// Only the job type is specific to this plugin.
		return Object.class;
	}

	/**
	 * 	Abort current execution
	 */
	@Override
    public void abort() {
		super.abort();
	}

	/**
	 * 	Returns successful processing queue indicator
	 * 
	 * @return <code>false</code>
	 */
	public boolean isTargetable() {
		// False here, while the Recipe and Scan plugins return true.
		return false;
	}
	
    public boolean doProcessSample(File sampleDirectory, JobPipeline pipeline, CompletionHandler completionHandler) {
		
		// simulate long action
		simulateActionExecution(pipeline, completionHandler, "TestJob-ProcessSample", ((TestJob) pipeline.getJob()).getDelay());
		return true;
	}
}

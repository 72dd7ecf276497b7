package rentarel.ssi.director.jobplugins;

import rentarel.ssi.director.plugin.job.CompletionHandler;
import rentarel.ssi.director.plugin.job.JobPipeline;
import rentarel.ssi.director.plugin.job.JobPlugin;

/**
 * 
 * Base class for Director plugins to provide a default implementation
 * 
 */
public abstract class DefaultJobPlugin extends JobPlugin {

	/**
	 * Constructor with a name
	 * 
	 * @param name
	 */
	public DefaultJobPlugin(String name) {
		super(name);
	}

	/**
	 * Constructor with parameters
	 * 
	 * @param name
	 * @param actions
	 */
	public DefaultJobPlugin(String name, String[] actions) {
		super(name, actions);
	}

	/**
	 * Returns the type expected by this plugin's job (simple) Returns null if
	 * the plugin does not have any user-customizable properties
	 * 
	 * @return the properties JavaBean class for this plugin's job
	 */
	public Class getJobClass() {
		return Object.class;
	}

	/**
	 * Returns the type expected by this plugin's sample (simple) Returns null
	 * if the plugin does not have any user-customizable properties
	 * 
	 * @return the properties JavaBean class for this plugin's sample
	 */
	public Class getSampleClass() {
		return Object.class;
	}

	/**
	 * Volatile because abort() is called on a different thread from the simulator thread that
	 * polls it.
	 */
	private volatile boolean abort = false;

	/**
	 * Abort current execution
	 */
	public void abort() {
		abort = true;
	}
	
	/**
	 * Resets and prepares this JobPlugin for execution with the specified
	 * JobPipeline. This plugin should pay attention to properties Job,
	 * SourceFile, TargetFile, and Sample. All other properites will be null.
	 * 
	 * @param pipeline
	 *            the JobPipeline to reset
	 */
	@Override
    public void reset(JobPipeline pipeline) throws Exception {
		super.reset(pipeline);
		// The snapshot failure flag belongs to one pipeline run, so it is cleared on every reset
		// and does not mark later samples.
		beforeImageFailed = false;
	}

	private boolean beforeImageFailed = false;
	
	/**
	 * A thrown exception reports a fatal action error and null ends the job early. Otherwise the
	 * action chosen by super.next is returned.
	 */
	@Override
    public String next(JobPipeline pipeline) throws Exception {
		
		// get the next action
		String nextAction = super.next(pipeline);
		
		// check for action error
		if (pipeline.hasLastError()) {

			// check which of the actions failed
			if ("Mount".equals(pipeline.getLastAction())) {

				// some mount actions are non-fatal, so we return null
				// to indicate that the job is complete
				if (pipeline.getLastError().indexOf("Non-fatal") == -1) {
					// A Mount error is fatal unless its message contains "Non-fatal", and that
					// match is case-sensitive.
					throw new Exception(pipeline.getLastError());
				} else {
					return null;
				}
			} else if ("ProcessSample".equals(pipeline.getLastAction())) {

				// error on data collection is fatal so we throw an exception
				throw new Exception(pipeline.getLastError());
			
			} else if ("Center".equals(pipeline.getLastAction())) {

				// centering errors are non-fatal, so we return null
				// to indicate job is complete
				return null;
			
			} else if ("TakeBeforeImages".equals(pipeline.getLastAction())) {
				
				// remember the failed crystal snap shot so the status
				// can be set on the next error-free action
				beforeImageFailed = true;
				
			} else if ("TakeAfterImages".equals(pipeline.getLastAction())) {
				
				// if an after image action fails, we will note the failure in
				// the status but consider the errors on the after images non-fatal
				pipeline.setSampleStatus("Done (crystal snap shot failed)");
			}
		} else if (beforeImageFailed) {

			// the before image actions failed earlier, so note it in the status
			pipeline.setSampleStatus("Done (crystal snap shot failed)");
		}
		
		// Errors from actions not listed above do not stop the job.
		return nextAction;
	}

	/**
	 * Executes an action in the simulator mode. However this method can be used
	 * for Director plugins.
	 */
	public boolean simulateActionExecution(final JobPipeline pipeline,
			final CompletionHandler completionHandler,
			final String actionDescription, final int simulatorDelay) {

		// don't abort yet
		abort = false;
		// The abort flag is cleared just before this, so an abort issued before the call does not
		// affect the new action.
		pipeline.logInfo(actionDescription + " processing...");

		// The delay runs on its own thread so this method returns at once, and the result arrives
		// only through completionHandler.
		new Thread(actionDescription) {

			@Override
            public void run() {
				try {

					// compute end time
					long targetTime = System.currentTimeMillis() + simulatorDelay;
					
					// wait for abort or end time
					while (!abort && System.currentTimeMillis() < targetTime) {
						// Polling every 100 ms means an abort takes effect within about 100 ms; a
						// delay of 5000 takes about 50 sleeps.
						Thread.sleep(100);
					}
		
					// check for complete
					if (!abort) {
						pipeline.logInfo(actionDescription + " complete.");
						completionHandler.returnSuccess();
						return;
					}
				} catch (InterruptedException e) {
					// fall through
				}
				
				// aborted or interrupted
				pipeline.logInfo(actionDescription + " aborted");
				// Both abort and interrupt end here, and they report a failure, not a warning.
				completionHandler.returnFailure(actionDescription + " aborted");
				return;
			}
		}.start();

		// always return true for async
		return true;
	}
}

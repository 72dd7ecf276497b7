package rentarel.ssi.core;

/**
 * 
 * Hook interface for shutting down the main application.
 * 
 */
public interface SwingExitHook {

	/**
	 * Callback method to be invoked when an exit is requested
	 * @param exitContext context of the exit request
	 */
	public boolean exit(ExitHookContext exitContext);
	
}

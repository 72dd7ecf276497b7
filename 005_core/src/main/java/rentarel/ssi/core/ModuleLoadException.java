package rentarel.ssi.core;

/**
 * A runtime exception that is thrown if loading a module fails.
 */

public class ModuleLoadException extends RuntimeException {

	/**
	 * Creates a new ModuleLoadException with the specified message
	 * 
	 * @param msg
	 *            the error message
	 */
	public ModuleLoadException(String msg) {
		super(msg);
	}

	/**
	 * Creates a new ModuleLoadException with the specified message and cause.
	 * 
	 * @param msg
	 *            the error message
	 * @param cause
	 *            the original exception.
	 */
	public ModuleLoadException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ModuleLoadException(Throwable exception) {
		super(exception);
	}

	/**
	 * The message uses the fully qualified class name, so moduleClass must not be null.
	 */
	public ModuleLoadException(Class moduleClass, Throwable exception) {
		super("Unabled to load module " + moduleClass.getName(), exception);
	}

	public ModuleLoadException(Class moduleClass) {
		super("Unabled to load module " + moduleClass.getName());
	}

}

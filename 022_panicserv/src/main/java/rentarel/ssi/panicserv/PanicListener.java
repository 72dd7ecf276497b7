package rentarel.ssi.panicserv;

import java.util.EventListener;

/**
 * An interface to be implemented by all panic listeners.
 *
 */
public interface PanicListener extends EventListener {

	/**
	 * Panic signaled.
	 */
	public void panicSignaled();
	
	/**
	 * Panic reset.
	 */
	public void panicReset();
	
}

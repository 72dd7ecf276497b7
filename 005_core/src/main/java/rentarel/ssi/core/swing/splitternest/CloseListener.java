/*
 * Listener told through a CloseEvent when closing a component is requested.
 */
package rentarel.ssi.core.swing.splitternest;

import java.util.EventListener;

public interface CloseListener extends EventListener {
	public void closeRequested(CloseEvent e);

}

/*
 * Callback a DewarProxy invokes after one sample or the whole contents change.
 */
package rentarel.ssi.robot.dewar;

import java.util.EventListener;

public interface DewarContentsListener extends EventListener {

	void dewarContentsChanged(DewarContentsEvent event);
	
}

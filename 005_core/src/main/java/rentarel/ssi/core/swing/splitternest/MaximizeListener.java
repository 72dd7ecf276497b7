/*
 * Listener interface receiving a MaximizeEvent through its single callback method.
 */
package rentarel.ssi.core.swing.splitternest;

import java.util.EventListener;

public interface MaximizeListener extends EventListener
{
	public void maximizeRequested (MaximizeEvent me);
}

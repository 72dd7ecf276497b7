/*
 * Receives maximize requests and drag gestures that start on a TitledTabbedPane's tab strip.
 */
package rentarel.ssi.core.swing;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.util.EventListener;

public interface TitledTabbedPaneListener extends EventListener {
	public void maximizeRequested();
	public void dragGestureRecognized(DragGestureEvent evt, DragSource source);
}

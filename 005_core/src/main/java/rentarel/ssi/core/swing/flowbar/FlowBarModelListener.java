/*
 * Receives selection changes fired by a FlowBarModel.
 */
package rentarel.ssi.core.swing.flowbar;

import java.util.EventListener;

public interface FlowBarModelListener extends EventListener {
    public void selectionChanged(FlowBarModelEvent e);
}

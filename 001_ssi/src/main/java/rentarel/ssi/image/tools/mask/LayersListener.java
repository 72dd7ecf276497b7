/*
 * Adds a notice to list events, sent just before layers are removed.
 */
package rentarel.ssi.image.tools.mask;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public interface LayersListener extends ListDataListener {
  void intervalRemoving(ListDataEvent e);
}

package rentarel.ssi.core.swing.util;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * A collection of utility methods for Swing components.
 */

public class WindowUtilities {

  /**
   * Returns the Window instance containing comp.
   */
  public static Window windowForComponent(Component comp) {
    Window w = SwingUtilities.windowForComponent(comp);
    if (w == null) {
      // SwingUtilities finds only an ancestor window, so a Window passed in is returned itself.
      // The result is null if comp is neither.
      if (comp instanceof Window)
        w = (Window) comp;
    }

    return w;
  }


}

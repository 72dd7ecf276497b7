/*
 * Gives a component a titled frame with a 3-pixel empty inset between the frame and its contents.
 */
package rentarel.ssi.dtrek.swing;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class SwingUtils {

  public static void setBorder (JComponent c, String title) {
    c.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(title),
      BorderFactory.createEmptyBorder(3, 3, 3, 3)
    ));
  }
}

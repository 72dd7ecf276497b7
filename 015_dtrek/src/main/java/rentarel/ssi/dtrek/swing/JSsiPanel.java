/*
 * Stacks a heading panel, a separator line, a middle component, another line and a bottom
 * component, with 5-pixel borders; only the middle row grows with extra height.
 */
package rentarel.ssi.dtrek.swing;

import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JLine;
import rentarel.ssi.core.swing.TableLayout;

public class JSsiPanel extends JPanel {
  public JSsiPanel (JHeadingPanel hp, JComponent middle, JComponent bottom) {
    double b=5, f = TableLayout.FILL, p = TableLayout.PREFERRED;
    setLayout(new TableLayout(new double[][]{ {b, f, b}, {b, p, b, p, b, f, b, p, b, p, b} }));
    add(hp, "1 1 f f");
    add(new JLine(), "1 3 f c");
    add(middle, "1 5 f f");
    add(new JLine(), "1 7 f c");
    add(bottom, "1 9 f c");
  }
}

/*
 * Wraps a single component in a JPanel with JPanel's default FlowLayout.
 */
package rentarel.ssi.core.swing;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class JFlowLayoutPanel extends JPanel{

        public JFlowLayoutPanel(JComponent comp) {
            add( comp);
        }
}

package rentarel.ssi.core.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A class to make a group of buttons all the same size.  Add buttons
 * to an instance of this class to make them all the same size.
 * The added components must be derived from <code>JComponent</code>.
 */
public class ButtonSizeGroup {
    private final List buttons = new LinkedList();
    public void add(Component newButton) {
        buttons.add(newButton);
        adjustSizes();
    }

    /**
     * Recomputes over every member on each add, so all buttons share the largest preferred width
     * and the largest preferred height. For example, 60x20 and 80x18 both become 80x20. Sizes only
     * grow, because the preferred sizes set here are read back on the next add.
     */
    private void adjustSizes() {
        int w = Integer.MIN_VALUE;
        int h = Integer.MIN_VALUE;
        Iterator itr = buttons.iterator();
        while (itr.hasNext()) {
            Component tmp = (Component) itr.next();
            Dimension d = tmp.getPreferredSize();
            w = Math.max(w, d.width);
            h = Math.max(h, d.height);
        }

        itr = buttons.iterator();
        while (itr.hasNext()) {
            // Every member must be a JComponent, or this cast throws ClassCastException.
            JComponent tmp = (JComponent) itr.next();
            tmp.setPreferredSize(new Dimension(w, h));
        }
    }
}

/*
 * Draws a focus button with an up or down arrow image on the left, up when expanded. The preferred
 * width grows by the height to leave room for the arrow. setExpanded only stores the flag, so the
 * arrow changes on the next paint.
 */
package rentarel.ssi.core.swing.flowbar;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;

import rentarel.ssi.core.swing.JFocusButton;

public class JExpandButton extends JFocusButton {
    private static final ImageIcon downArrow = new ImageIcon(
            ClassLoader.getSystemResource("images/DownArrow.gif"));
    private static final ImageIcon upArrow = new ImageIcon(
            ClassLoader.getSystemResource("images/UpArrow.gif"));
    private static final int ARROW_OFFSET = 7;
    private boolean expanded;

    public JExpandButton(String text) {
        this(text, false);
    }

    public JExpandButton(String text, boolean expanded) {
        super(text);
        this.expanded = expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // For example, a preferred size of 80 by 24 becomes 104 by 24.
        size.width += size.height;

        return size;
    }

    public void paint(Graphics g) {
        super.paint(g);

        if (expanded) {
            // The arrow is a square inset by seven pixels on each side. At a height of 24 it is 10
            // by 10, drawn at (7, 7).
            g.drawImage(upArrow.getImage(), ARROW_OFFSET, ARROW_OFFSET,
                getHeight() - (ARROW_OFFSET * 2),
                getHeight() - (ARROW_OFFSET * 2), null);
        } else {
            g.drawImage(downArrow.getImage(), ARROW_OFFSET, ARROW_OFFSET,
                    getHeight() - (ARROW_OFFSET * 2),
                    getHeight() - (ARROW_OFFSET * 2), null);
        }
    }
}

package rentarel.ssi.core.swing;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An icon that draws text turned on its side, for vertical tabs.
 */
public class VTextIcon implements Icon {
    public static final int ROTATE_LEFT = 2;
    public static final int ROTATE_RIGHT = 4;

    private final Component component;
    private final String text;
    private final int rotate;

    /**
     * @param component the component whose font and colour are used
     * @param text the text
     * @param rotate ROTATE_LEFT (reads bottom to top) or ROTATE_RIGHT (top to bottom)
     */
    public VTextIcon(Component component, String text, int rotate) {
        this.component = component;
        this.text = text;
        this.rotate = rotate;
    }

    public int getIconWidth() {
        return component.getFontMetrics(component.getFont()).getHeight();
    }

    public int getIconHeight() {
        return component.getFontMetrics(component.getFont()).stringWidth(text) + 4;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        FontMetrics fm = component.getFontMetrics(component.getFont());
        g2.setFont(component.getFont());
        g2.setColor(c.getForeground());
        if (rotate == ROTATE_LEFT) {
            g2.translate(x + fm.getAscent(), y + getIconHeight() - 2);
            g2.rotate(-Math.PI / 2);
        } else {
            g2.translate(x + fm.getDescent(), y + 2);
            g2.rotate(Math.PI / 2);
        }
        g2.drawString(text, 0, 0);
        g2.dispose();
    }
}

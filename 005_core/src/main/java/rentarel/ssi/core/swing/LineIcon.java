/*
 * Paints a 2-pixel etched line, a shadow pixel row and then a highlight row. It is horizontal when
 * the orientation equals JSeparator.HORIZONTAL and vertical for any other value; the length runs
 * along the line and the other dimension is always 2.
 */
package rentarel.ssi.core.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JSeparator;
import javax.swing.UIManager;

@SuppressWarnings("serial")
class LineIcon implements Icon {
    private int length, orient;
    private Color highlight, shadow;
    public LineIcon(int length, int orientation) {
        this.length = length;
        orient = orientation;
        // Colors are read from the current look and feel only once, at construction.
        highlight = (Color)UIManager.get("Button.highlight");
        shadow = (Color)UIManager.get("Button.shadow");
    }
    public int getIconHeight() {
        return orient == JSeparator.HORIZONTAL? 2: length;
    }
    public int getIconWidth() {
        return orient == JSeparator.HORIZONTAL? length: 2;
    }
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Translating lets both strokes start at 0; the origin and the old color are restored
        // afterwards.
        g.translate(x, y);
        Color oldColor = g.getColor();
        g.setColor(shadow);
        if (orient == JSeparator.HORIZONTAL) {
            g.drawLine(0, 0, length-1, 0);
            g.setColor(highlight);
            g.drawLine(0, 1, length-1, 1);
        } else {
            g.drawLine(0, 0, 0, length-1);
            g.setColor(highlight);
            g.drawLine(1, 0, 1, length-1);
        }
        g.setColor(oldColor);
        g.translate(-x, -y);
    }
}

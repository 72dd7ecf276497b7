/*
 * Draws a string as an icon in the component's foreground color, sized by the string bounds from
 * the component's font metrics. The paint method and both size getters share the lazily computed
 * bounds.
 */
package rentarel.ssi.core.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

class TextIcon implements Icon {
    private final Component comp;
    private final String text;
    private Rectangle tempBounds = null;
    private Rectangle bounds = null;
    public TextIcon(String text, Component comp) {
        this.comp = comp;
        this.text = text;
    }
    /**
     * Once the component yields a Graphics (after it becomes displayable), the measured bounds are
     * cached for good. Before that, a measurement made without a Graphics is kept in tempBounds
     * and reused until a real one succeeds.
     */
    private Rectangle getBounds() {
        if (bounds != null)
            return bounds;
        Graphics cg = comp.getGraphics();
        if (cg != null) {
            Rectangle2D r2;
            try {
                r2 = comp.getFontMetrics(comp.getFont()).getStringBounds(text, cg);
            } finally {
                cg.dispose();
            }
            // Each coordinate is rounded up; y comes back negative because the bounds start above
            // the baseline.
            int x = (int)Math.ceil(r2.getX());
            int y = (int)Math.ceil(r2.getY());
            int w = (int)Math.ceil(r2.getWidth());
            int h = (int)Math.ceil(r2.getHeight());
            bounds = new Rectangle(x, y, w, h);
            return bounds;
        }
        if (tempBounds == null) {
            Rectangle2D r2 = comp.getFontMetrics(comp.getFont()).getStringBounds(text, null);
            int x = (int)Math.ceil(r2.getX());
            int y = (int)Math.ceil(r2.getY());
            int w = (int)Math.ceil(r2.getWidth());
            int h = (int)Math.ceil(r2.getHeight());
            tempBounds = new Rectangle(x, y, w, h);
        }
        return tempBounds;
    }
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color oldColor = g.getColor();
        g.setColor(c.getForeground());               
        Rectangle bounds = getBounds();
        // Subtracting the negative bounds.y moves the baseline down by the ascent. For example,
        // with bounds.y of -12 and an icon top at y=5, the text is drawn on baseline 17.
        g.drawString(text, x + bounds.x, y - bounds.y);
        g.setColor(oldColor);
    }
    public int getIconWidth() {
        return getBounds().width;
    }
    public int getIconHeight() {
        return getBounds().height;
    }
}

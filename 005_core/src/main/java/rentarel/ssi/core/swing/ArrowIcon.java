/*
 * Paints a filled black triangle centered in a fixed width-by-height icon box; each row below is
 * one pixel shorter at both ends, so the shape narrows to a point.
 */
package rentarel.ssi.core.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * An {@code Icon} which draws an arrow pointing north.
 * To change direction, for now, simply call {@code Graphics.setClip(null)} and rotate
 * appropriately.
 *
 */
class ArrowIcon implements Icon, SwingConstants {
	private final static Color shadow=UIManager.getColor("controlShadow");
    private final static Color darkShadow=Color.BLACK;
    private final static Color highlight=UIManager.getColor("controlLtHighlight");
	private final int arrowWidth;
	private final int width, height;
	
	public ArrowIcon(int arrowWidth, int width, int height) {
		this.arrowWidth=arrowWidth;
		this.width=width;
		this.height=height;
	}

	public int getIconHeight() {
		return height;
	}

	public int getIconWidth() {
		return width;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Color col=g.getColor();
		
		int arrowHeight=arrowWidth/2;
		g.translate(x,y);
		// Centers the arrow box; for arrowWidth 8 in a 16x16 icon the origin moves by (4, 5).
		g.translate(width/2-arrowWidth/2,height/2-arrowHeight/2-1);
		g.setColor(Color.BLACK);
		// Making rightX even lets both ends meet on one pixel; width 8 gives rows 0-6, 1-5, 2-4,
		// 3-3.
		int yMax=0, leftX=0, rightX=arrowWidth-1-(arrowWidth-1)%2; 
		for (int yOff=0; leftX<=rightX; yOff++, leftX++, rightX--)
			g.drawLine(leftX, yMax+yOff, rightX, yMax+yOff);
		// Undoes both translations, so the caller's origin is restored.
		g.translate(-x,-y);
		g.translate(-(width/2-arrowWidth/2),-(height/2-arrowHeight/2-1));
		g.setColor(col);
	}
}

package rentarel.ssi.core.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
A class which implements a simple 2-pixel bevel border
which can either be lowered or raised. It has two colors,
one for the highlight edges, and one for the shadow edges.
@see javax.swing.BorderFactory
*/
public class ThinBevelBorder extends AbstractBorder
{
	/**
	Raised bevel type.
	*/
	public final static int RAISED = 0;
	
	/**
	Lowered bevel type.
	*/
	public final static int LOWERED = 1;
	
	protected int bevelType;
	protected Color highlight;
	protected Color shadow;

	/**
	Creates a bevel border of the specified type using the
	look and feel's button highlight and shadow colors.
	@param bevelType the type of bevel for the border
	@see #RAISED
	@see #LOWERED
	*/
	public ThinBevelBorder(int bevelType) {
		// Colors stay null here, so painting falls back to the UIManager button colors.
		this.bevelType = bevelType;
	}
	
	/**
	Creates a beveled border of the specified type using the
	provided highlighting and shadowing colors.
	@param bevelType the type of bevel for the border
	@param highlight the color to use for the bevel highlight
	@param shadow the color to use for the bevel shadow
	@see #RAISED
	@see #LOWERED
	*/
	public ThinBevelBorder(int bevelType, Color highlight, Color shadow) {
		this(bevelType);
		this.highlight = highlight;
		this.shadow = shadow;
	}

	/**
	Paints the border for the specified component 
	with the specified position and size.
	@param c the component for which this border is being painted
	@param g the paint graphics
	@param x the x position of the painted border
	@param y the y position of the painted border
	@param width the width of the painted border
	@param height the height of the painted border
	*/
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// A type other than RAISED or LOWERED paints nothing, yet the insets still reserve 2
		// pixels.
		if(bevelType == RAISED) {
			paintRaisedBevel(c, g, x, y, width, height);
		} else if(bevelType == LOWERED) {
			paintLoweredBevel(c, g, x, y, width, height);
		}
	}

	/**
	 * Returns the insets of the border, 2 pixels on every side.
	 * @param c the component for which this border insets value applies
	 */
	public Insets getBorderInsets(Component c) {
		// A new Insets each call, so the caller may change it freely.
		return new Insets(2, 2, 2, 2);
	}

	/**
	 * Reinitialize the <code>insets</code> parameter with this 
	 * <code>Border</code> object's margins.
	 * @param c the component for which this border insets value applies
	 * @param insets the <code>Insets</code> object to be reinitialized
	 * @return the <code>insets</code> object
	 */    
	public Insets getBorderInsets(Component c, Insets insets) {
		// Fills and returns the caller's object instead of allocating one.
		insets.left = insets.top = insets.right = insets.bottom = 2;
		return insets;
	}

	/**
	* Returns whether or not the border is opaque.
	* Returns true.
	*/
	public boolean isBorderOpaque() { return true; }
    
		
	/**
	Returns the highlighting color of the bevel when rendering
	on top of the specified component, falling back to the
	look and feel's button highlight color.
	*/
	public Color getHighlightColor(Component c) {
		// An explicitly given color wins over the look and feel's color.
		Color highlightColor = getHighlightColor();
		return(highlightColor != null) ? highlightColor : 
					(Color)UIManager.get("Button.highlight");
	}
	
	/**
	Returns the shadowing color of the bevel when rendering
	on top of the specified component, falling back to the
	look and feel's button shadow color.
	*/
	public Color getShadowColor(Component c) {
		Color shadowColor = getShadowColor();
		return(shadowColor != null) ? shadowColor :
					(Color)UIManager.get("Button.shadow");
	}
	
	/**
	Returns the highlight color of the bevel.  The return value
	may be <code>null</code> when no highlight color was given.
	*/
	public Color getHighlightColor() {
		return highlight;
	}

	/**
	Returns the shadow color of the bevel.  The return value
	may be <code>null</code> when no shadow color was given.
	*/
	public Color getShadowColor() {
		return shadow;
	}

	/**
	Returns the type of the bevel.
	@return the type of the bevel.
	@see #RAISED
	@see #LOWERED
	*/
	public int getBevelType() { return bevelType; }

	/**
	@param c Component.
	*/
	protected void paintRaisedBevel(Component c, Graphics g, int x, int y, int width, int height) {
		// Draws one-pixel lines on the outer edge only. With w=10 and h=6, the highlight covers
		// column 0 for y 0..4 and row 0 for x 1..8, and the shadow covers row 5 for x 0..9 and
		// column 9 for y 0..4.
		Color oldColor = g.getColor();
		int h = height;
		int w = width;

		// Translating lets the lines use coordinates from (0,0); the translation and the old color
		// are undone at the end, so g is left as it was received.
		g.translate(x,y);

		g.setColor(getHighlightColor(c));
		g.drawLine(0,0,0,h-2);
		g.drawLine(1,0,w-2,0);
		
		g.setColor(getShadowColor(c));
		
		g.drawLine(0,h-1,w-1,h-1);
		g.drawLine(w-1,0,w-1,h-2);

		g.translate(-x,-y);
		g.setColor(oldColor);

	}

	/**
	@param c Component.
	*/
	protected void paintLoweredBevel(Component c, Graphics g, int x, int y, int width, int height) {
		// The colors are reversed from the raised bevel: shadow goes on the left and top,
		// including corner (0,h-1), and highlight goes on the bottom and right.
		Color oldColor = g.getColor();
		int h = height;
		int w = width;

		g.translate(x,y);

		g.setColor(getShadowColor(c));
		
		g.drawLine(0,0,0,h-1);
		g.drawLine(1,0, w-1,0);

		g.setColor(getHighlightColor(c));
		g.drawLine(1,h-1, w-1,h-1);
		g.drawLine(w-1,1, w-1,h-2);

		g.translate(-x,-y);
		g.setColor(oldColor);
	}
} // End of class ThinBevelBorder

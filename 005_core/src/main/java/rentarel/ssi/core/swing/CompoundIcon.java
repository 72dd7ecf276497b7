package rentarel.ssi.core.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Icons that combine other icons to create special effects.
 *
 */
public class CompoundIcon {
	/**
	 * These constants are compared with ==, and the private constructors mean only this class can
	 * create instances.
	 */
	public static final Anchor TOP_LEFT     =new Anchor("Top left");
	public static final Anchor TOP_RIGHT    =new Anchor("Top right");
	public static final Anchor BOTTOM_LEFT  =new Anchor("Bottom left");
	public static final Anchor BOTTOM_RIGHT =new Anchor("Bottom right");
	public static final Anchor CENTER       =new Anchor("Center");
	
	public static final Orientation HORIZONTAL=new Orientation("Horizontal");
	public static final Orientation VERTICAL  =new Orientation("Vertical");
	
	public static final Alignment CENTER_ALIGN=new Alignment("Center");
	public static final Alignment TOP_ALIGN   =new Alignment("Top");
	public static final Alignment BOTTOM_ALIGN=new Alignment("Bottom");
	public static final Alignment LEFT_ALIGN  =new Alignment("Left");
	public static final Alignment RIGHT_ALIGN =new Alignment("Right");

	public static class Anchor {
		private final String name;
		private Anchor(String name) {
			this.name=name;
		}
		public String toString() {
			return name;
		}
	}

	public static class Orientation {
		private final String name;
		private Orientation(String name) {
			this.name=name;
		}
		public String toString() {
			return name;
		}
	}
	
	public static class Alignment {
		private final String name;
		private Alignment(String name) {
			this.name=name;
		}
		public String toString() {
			return name;
		}
	}
	
	/*The overlay is the size of max(bottom size, top size)*/
	private static class OverlayIcon implements Icon {
		private final Icon bottom, top;
		private final Anchor anchor;
		
		public OverlayIcon(Icon bottom, Icon top, Anchor anchor) {
			this.bottom=bottom;
			this.top=top;
			this.anchor=anchor;
		}
		
		/**
		 * A slack value is how much smaller an icon is than the overlay. For a 16x16 bottom and an
		 * 8x8 top, the top's slack is 8, so BOTTOM_RIGHT paints it at x+8,y+8 and CENTER at
		 * x+4,y+4. The bottom is painted first so the top lands over it. An anchor other than the
		 * five constants paints nothing.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			int iconWidth=getIconWidth(), iconHeight=getIconHeight();
			int bBottomSlackX=iconWidth-bottom.getIconWidth();
			int bBottomSlackY=iconHeight-bottom.getIconHeight();			
			int bTopSlackX   =iconWidth-top.getIconWidth();
			int bTopSlackY   =iconHeight-top.getIconHeight();
			
			if (anchor==TOP_LEFT) {
				bottom.paintIcon(c,g,x,y);
				top.paintIcon(c,g,x,y);				
			}
			else if (anchor==TOP_RIGHT) {
				bottom.paintIcon(c,g,x+bBottomSlackX,y);
				top.paintIcon(c,g,x+bTopSlackX,y);				
			}
			else if (anchor==BOTTOM_LEFT) {
				bottom.paintIcon(c,g,x,y+bBottomSlackY);
				top.paintIcon(c,g,x,y+bTopSlackY);				
			}
			else if (anchor==BOTTOM_RIGHT) {
				bottom.paintIcon(c,g,x+bBottomSlackX,y+bBottomSlackY);
				top.paintIcon(c,g,x+bTopSlackX,y+bTopSlackY);				
			}
			else if (anchor==CENTER) {
				// Integer halving rounds down, so with odd slack the extra pixel falls to the
				// right or bottom.
				bottom.paintIcon(c,g,x+bBottomSlackX/2,y+bBottomSlackY/2);
				top.paintIcon(c,g,x+bTopSlackX/2,y+bTopSlackY/2);				
			}
		}

		public int getIconWidth() {
			int w1=bottom.getIconWidth(), w2=top.getIconWidth();
			return w1>w2 ? w1 : w2;  
		}

		public int getIconHeight() {
			int h1=bottom.getIconHeight(), h2=top.getIconHeight();
			return h1>h2 ? h1 : h2;  
		}
	}
	
	/*Combines between two endpoints.
	 * E.g., if horizontal then top and bottom are used...*/
	private static class JoinedIcon implements Icon {
		private final Icon left, right;
		private final Orientation orientation;
		private final Alignment alignment;
		private final int gap;
		
		public JoinedIcon(Icon left, Icon right, Orientation orientation,
				Alignment alignment, int gap) {
			// Only rejects an alignment that belongs to the other axis. Any other combination is
			// accepted unchanged.
			if (orientation==HORIZONTAL) {
				if (alignment==LEFT_ALIGN || alignment==RIGHT_ALIGN)
					throw new IllegalArgumentException();
			} else if (orientation==VERTICAL) {
				if (alignment==TOP_ALIGN || alignment==BOTTOM_ALIGN)
					throw new IllegalArgumentException();
			}
			this.left=left;
			this.right=right;
			this.orientation=orientation;
			this.alignment=alignment;
			this.gap=gap;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// In vertical mode this is the wider of the two widths, not a sum.
			int wSum=getIconWidth(), iconHeight=getIconHeight();
			//Draw the first...
			left.paintIcon(c, g, x, y);

			if (orientation==HORIZONTAL) {
				//Move the point for the second...
				x+=left.getIconWidth()+gap;
				// The empty statement is deliberate: top alignment keeps y at the top edge.
				if (alignment==TOP_ALIGN);
				else if (alignment==BOTTOM_ALIGN) 
					y+=iconHeight-right.getIconHeight(); 
				else { //Center
					// Each half is rounded separately. For a height of 16 and a right icon of 9, y
					// moves by 8-4=4.
					y+=iconHeight/2-right.getIconHeight()/2;
				}
			} else { //Vertical
				y+=left.getIconHeight()+gap;
				if (alignment==LEFT_ALIGN);
				else if (alignment==RIGHT_ALIGN)
					x+=wSum-right.getIconWidth(); 
				else { //Center
					x+=wSum/2-right.getIconWidth()/2;
				}
			}
			right.paintIcon(c, g, x, y);
		}

		public int getIconWidth() {
			if (orientation==HORIZONTAL) {
				// The gap is counted once, between the two icons, and applies only along the
				// joining axis.
				return left.getIconWidth()+right.getIconWidth()+gap;
			} else {
				int w1=left.getIconWidth(), w2=right.getIconWidth();
				return w1>w2 ? w1 : w2;
			}
		}

		public int getIconHeight() {
			if (orientation==VERTICAL) {
				return left.getIconHeight()+right.getIconHeight()+gap;
			} else {
				int h1=left.getIconHeight(), h2=right.getIconHeight();
				return h1>h2 ? h1 : h2;
			}
		}
	}
	
	/**
	 * Demo that shows a red square joined with text in a frame.
	 */
	public static void main(String[] args) {
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
		catch (Exception e) {}

		Icon icon=new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(Color.RED);
				g.fillRect(x,y,getIconWidth(),getIconHeight());
			}
			public int getIconWidth() {return 16;}
			public int getIconHeight() {return 16;}			
		};
		String text="Recipe!";
		JLabel label=new JLabel();
		label.setIcon(createCompoundLabel(icon, text, label));

		JFrame frame=new JFrame();
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		frame.getContentPane().add(label);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	/**
	 * Creates an icon with the top drawn over the bottom, such
	 * that the top and bottom icon's corners are located at the top-left.
	 */
	public static Icon createOverlay(Icon bottom, Icon top) {
		return createOverlay(bottom, top, TOP_LEFT);
	}
	
	/**
	 * Creates an icon with the top drawn over the bottom, both
	 * positioned according to the given anchor.
	 */
	public static Icon createOverlay(Icon bottom, Icon top, Anchor anchor) {
		return new OverlayIcon(bottom, top, anchor);
	}
	
	/**
	 * Creates an icon that displays the given text to the right of the icon. 
	 */
	public static Icon createCompoundLabel(Icon icon, String text, Component c) {
		TextIcon label=new TextIcon(text, c);
		
		//Use the default JLabel icon/text gap
		JLabel templateLabel=new JLabel();
		// Taking the gap from a default JLabel makes the compound icon space its text like an
		// ordinary label would.
		int gap=templateLabel.getIconTextGap();
		return createAppended(icon, label, HORIZONTAL, CENTER_ALIGN, gap);
	}
	
	/**
	 * Creates an icon which simply places the second icon after the first.
	 */
	public static Icon createAppended(Icon left, Icon right) {
		return createAppended(left, right, HORIZONTAL);
	}
	
	/**
	 * Places the second icon after the first in the given orientation, centered.
	 */
	public static Icon createAppended(Icon left, Icon right, Orientation orientation) {
		return createAppended(left, right, orientation, CENTER_ALIGN);
	}
	
	/**
	 * @param orientation HORIZONTAL or VERTICAL.
	 * @param alignment CENTER_ALIGN, TOP_ALIGN or BOTTOM_ALIGN when horizontal;
	 *        CENTER_ALIGN, LEFT_ALIGN or RIGHT_ALIGN when vertical.
	 */
	public static Icon createAppended(Icon left, Icon right, Orientation orientation,
			Alignment alignment) {
		return new JoinedIcon(left, right, orientation, alignment, 0);
	}

	/**
	 * @param orientation HORIZONTAL or VERTICAL.
	 * @param alignment CENTER_ALIGN, TOP_ALIGN or BOTTOM_ALIGN when horizontal;
	 *        CENTER_ALIGN, LEFT_ALIGN or RIGHT_ALIGN when vertical.
	 * @param gap the size between the icons in pixels
	 */
	public static Icon createAppended(Icon left, Icon right, Orientation orientation,
			Alignment alignment, int gap) {
		return new JoinedIcon(left, right, orientation, alignment, gap);
	}
}

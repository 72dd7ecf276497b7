package rentarel.ssi.core.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/*
   A panel with a line and a special kind of label (a JComponent) in the top to head its contents and
   whose contents is another JComponent.
*/

public class JComponentTitledPanel extends JPanel {
	
	// The border drawn by this, and by its title which gets it from us
	protected Border border;
	/**
	 * Wraps the given border. The layout reads the title's position from it, so the painted gap
	 * and the placed title line up.
	 */
	protected TitledBorder titledBorder;
	
	// The title is really part of the layout, but necessary in the border too
	protected JComponent title;
	
	// This is our real contents
	protected JComponent contents;

	
	public JComponentTitledPanel(JComponent title, JComponent contents) {
		
		// Uses an etched line when no border is given.
		this(title, contents, BorderFactory.createEtchedBorder());
		
	}
	

	public JComponentTitledPanel(JComponent title, JComponent contents, Border border) {
		
		init(title, contents, border);
		
	}
	
	
	// Constructs class
	
	protected final void init(JComponent title, JComponent contents, Border border) {

		this.title = title;
		this.contents = contents;
		this.border = border;
		
		// The titled border must exist before the layout, because the layout takes it to place the
		// title. setTitle runs this again with the current contents and border, building a new
		// border and layout each time.
		titledBorder = new TitledBorder(border, title);
		setBorder(titledBorder);
		
		setLayout(new TitledLayout(title, contents, titledBorder));
		// Plain add() without a constraint does not reach TitledLayout.addLayoutComponent, so
		// these adds do not throw.
		add(title);
		add(contents);
		
	}

	
	// Return the component containing the contents
	
	public JComponent getContents() {
		
		return contents;
		
	}
	
	
	public void setContents(JComponent contents) {
		
		remove(this.contents);
		this.contents = contents;
		add(this.contents);
		// The layout places the contents it was built with, so it is built again for the new ones.
		setLayout(new TitledLayout(title, this.contents, titledBorder));
		
	}

	
	// Return the title component (!). If a simple string is desired, must extract
	// from the JLabel returned
	
	public JComponent getTitle() {
		
		return title;
		
	}
	
	
	// Set the actual title component. Note we must reconstruct everything(!)
	
	public void setTitle(JComponent title) {
		
		remove(this.title);
		init(title, contents, border);
		
	}
	
	
	// A border which can paint a title

	private class TitledBorder extends javax.swing.border.TitledBorder {
		
		protected JComponent component;
		
		
		public TitledBorder(JComponent component) {
			
			this(null, component, TitledBorder.LEFT, TitledBorder.TOP);
			
		}
		
		
		public TitledBorder(Border border) {
			
			this(border, null, TitledBorder.LEFT, TitledBorder.TOP);
			
		}
		
		
		public TitledBorder(Border border, JComponent component) {
			
			this(border, component, TitledBorder.LEFT, TitledBorder.TOP);
			
		}


		public TitledBorder(Border border, JComponent component, int titleJustification, int titlePosition) {
			
			// No title text, font or color is given to the super class; the title is drawn
			// by the component instead
			super(border, (String) null, titleJustification, titlePosition, (Font) null, (Color) null);
			
			this.component = component;
			
			// With no border given, this falls back to the superclass's getBorder, which supplies
			// a default when none was set.
			if (border == null) this.border = super.getBorder();
			
		}
		
		
		// Repaint the border, leaving room for the title component
	
		public void paintBorder(Component c, Graphics g,
				   int x,
				   int y,
				   int width,
				   int height) {
			
            // The line is drawn 2 pixels inside the given area on every side. For example, a width
            // of 100 gives a line width of 96.
            Rectangle borderR = new Rectangle(x + 2, y + 2, width - 4, height - 4);
            Insets borderI;
            
			if (border != null) {
				
				borderI = border.getBorderInsets(c);
				
			} else {
				
				borderI = new Insets(0, 0, 0, 0);
				
			}
		    
		    Rectangle rect = new Rectangle(x, y, width, height);		    
            Insets insets = getBorderInsets(c); 
            Rectangle componentRect = getComponentRect(rect, insets);
            
            switch (titlePosition) {
            
            case DEFAULT_POSITION:
            case TOP:
            	// Shifts the line down so it runs through the title band rather than above it. For
            	// example, insets.top 20 with a border top of 2 gives 10 - 2 - 2 = 6.
            	int yToAdd = (insets.top / 2) - borderI.top - 2;
            
            	borderR.y += yToAdd;
            	borderR.height -= yToAdd;
            	
            	break;
            	
            case ABOVE_TOP:
            	
            	// The title sits wholly above the line, so the line starts below the title height
            	// plus a 2 pixel gap.
            	yToAdd = componentRect.height + 2;
            	borderR.y += yToAdd;
            	borderR.height -= yToAdd;
            	
            	break;
            	
            case BELOW_BOTTOM:
            	
            	yToAdd = componentRect.height + 2;
            	// The title sits wholly below the line, so only the height shrinks.
            	borderR.height -= yToAdd;
            	
            	break;
            	
            case BOTTOM:
            	
            	yToAdd = (insets.bottom / 2) - borderI.bottom - 2;
            	borderR.height -= yToAdd;
            	
            	break;
            	
            }
            
            border.paintBorder(c, g, borderR.x, borderR.y, borderR.width, borderR.height);
            
            Color col = g.getColor();
            
            // Clear the area behind the title using the component's background color
            g.setColor(c.getBackground());
            
            // Blanks the line behind the title so the line does not show through the title's gap.
            g.fillRect(componentRect.x, componentRect.y, componentRect.width, componentRect.height);
            
            g.setColor(col);
           
			// Schedules the title to paint again, because the fill above can cover it.
			component.repaint();
			
		}
		
		
		// Return the insets that this component needs
		
		public Insets getBorderInsets(Component c, Insets insets) {
			
			Insets borderI;
			
			if (border != null) {
			
				borderI = border.getBorderInsets(c);
				
			} else {
				
				borderI = new Insets(0, 0, 0, 0);
				
			}
			
			// There is a 4 pixel gap plus the inner border's own insets on each side.
			insets.top    = 4 + borderI.top;
			insets.right  = 4 + borderI.right;
			insets.bottom = 4 + borderI.bottom;
			insets.left   = 4 + borderI.left;
			
			// Shouldn't really happen except at setup
			if (c == null || component == null) return insets;
			
			// The amount of space taken by the title component

			int size = 0;

			if (component != null) {
				
				size = component.getPreferredSize().height;
				
			}
       
			switch (titlePosition) {
            
				case DEFAULT_POSITION:
				case TOP:
					// The title only adds the height it needs beyond what the border's top inset
					// already gives. For example, a title height of 16 with a border top of 2
					// gives 4 + 2 + 14 = 20.
					insets.top += Math.max(size, borderI.top) - borderI.top;
					break;
                        
				case ABOVE_TOP:
					// Positions off the line need the full title height plus a 2 pixel gap.
					insets.top += size + 2;
					break;
                        
				case BELOW_TOP:
					insets.top += size + 2;
					break;
             
				case BELOW_BOTTOM:
					insets.bottom += size + 2;
					break;
                        
				case BOTTOM:
					insets.bottom += Math.max(size, borderI.bottom) - borderI.bottom;
					break;
                       
				case ABOVE_BOTTOM:
					insets.bottom += size + 2;
					break;

			}
			
			return insets;
			
		}
		
		public JComponent getTitleComponent() { return component; }
		
		public void setTitleComponent(JComponent component) { this.component = component; }
       
		
		// Get the Rectangle of the component, given some other stuff. We need to have this to 
		// do the layout in an alignment correct with the border
		
		public Rectangle getComponentRect(Rectangle rect, Insets insets) {
			
			Dimension
			componentSize = component.getPreferredSize();
			Rectangle compRect = new Rectangle(0, 0, componentSize.width, componentSize.height);
                        
			switch (titlePosition) {
				case DEFAULT_POSITION:
					// Centres the title in the top inset, less 2 pixels at each end. For example,
					// insets.top 20 and height 16 give 2 + (20 - 4 - 16) / 2 = 2. Positions not
					// listed leave y at 0.
					compRect.y = 2
					+ ((insets.top - 2 - 2 - componentSize.height) / 2);
					break;
						
				case TOP:
					compRect.y = 2
					+ ((insets.top - 2 - 2 - componentSize.height) / 2);
					break;
                            
				case BOTTOM:
					compRect.y = rect.height - insets.bottom + 2
					+ ((insets.bottom - 2 - 2 - componentSize.height) / 2);
					break;
       
				case ABOVE_TOP:
					compRect.y = 2;
					break;
              
				case BELOW_BOTTOM:
					compRect.y = rect.height - componentSize.height - 2; 
					break;
      
				case ABOVE_BOTTOM: 
					compRect.y = rect.height - insets.bottom + 2;
					break;
                            
				case BELOW_TOP: 
					compRect.y = insets.top - componentSize.height - 2;
					break;

           }
           
           switch (titleJustification) {
           
		       case LEFT:
		       case DEFAULT_JUSTIFICATION:
		       		// Left alignment starts 5 pixels past the left inset. Justifications not
		       		// listed leave x at 0.
		       		compRect.x = 5 + insets.left; 
		       		break;                  
                   
		       case RIGHT: 
		       		compRect.x = rect.width - insets.right - 5 - compRect.width; 
					break;
                   
		       case CENTER:
		       	// Centring uses the full width and ignores the insets.
		       	compRect.x = (rect.width - compRect.width) / 2; 
				break;

           }

           return compRect;
           
		}

	}
	
	
	// Layout the component, which has the following constraints
	// 1 - The title must be above the child in a line, the length of which will be given by a TitledBorder
	// 2 - Children added through addLayoutComponent should be rejected, but the title is ok


	private class TitledLayout implements LayoutManager {

		final Component title;
		final Component component;
		final TitledBorder border;


		public TitledLayout(Component title, Component component, TitledBorder border) { // Construct class

			this.title = title;
			this.component = component;
			this.border = border;

		}

		public void addLayoutComponent(String name, Component comp) {

			// The title and contents are fixed when the layout is built; string-constrained adds
			// are refused.
			throw new RuntimeException("Can't add a component to a TitledLayout");

		}

		public void removeLayoutComponent(Component comp) {

			// The title and contents are fields, so a removal through Container.remove needs nothing
			// from the layout; setContents and setTitle build a new layout for the new components.

		}

		public Dimension preferredLayoutSize(Container parent) {

			// Adds the title's width and the insets' height, which hold the room for the title. For
			// example, contents of 200x100, a title of 50x16 and insets 20 top, 6 bottom give 250x126.
			Dimension dim = component.getPreferredSize();
			Dimension dim2 = title.getPreferredSize();
			Insets insets = parent.getInsets();

			dim.width += dim2.width;
			dim.height += insets.top + insets.bottom;

			return dim;

		}

		public Dimension minimumLayoutSize(Container parent) {

			Dimension dim = component.getMinimumSize();
			Dimension dim2 = title.getMinimumSize();
			Insets insets = parent.getInsets();

			dim.width += dim2.width;
			dim.height += insets.top + insets.bottom;

			return dim;

		}

		public void layoutContainer(Container target) {
			
			Insets insets = target.getInsets();

			Rectangle rect = target.getBounds();
			// Child bounds are relative to the panel, so the origin is reset to zero.
			rect.x = 0;
			rect.y = 0;

			// The title position is taken from the TitledBorder

			Rectangle titleRect = border.getComponentRect(rect, insets);
			title.setBounds(titleRect);

			// The contents fill the area inside the insets, which already include the room for the
			// title.
			rect.x += insets.left;
			rect.y += insets.top;

			rect.width -= insets.left + insets.right;
			rect.height -= insets.top + insets.bottom;

			component.setBounds(rect);

		}

	}

	
}

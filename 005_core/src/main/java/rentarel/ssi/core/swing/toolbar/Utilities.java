package rentarel.ssi.core.swing.toolbar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import rentarel.ssi.core.swing.JMenuButton;

/**
 * Utility functions which create components associated with tool bars.  Most of these component functions
 * are for internal use.  Subclasses may, however, wish to create tools or tool bars of their own.
 * 
 */
public class Utilities {

	/**
	 * Measured once, with the separator inside a tool bar, which is where organizers put
	 * separators.
	 */
	public static final int SEPARATOR_WIDTH;
	
	static {
		JToolBar tb=new JToolBar();
		
		JToolBar.Separator sep=new JToolBar.Separator();
		
		tb.add( sep );
		
		SEPARATOR_WIDTH=sep.getPreferredSize().width;
	}

	
	
	static Component createTool(Action a) {
		// When the action carries a popup menu under "popupMenu", the tool is built as a menu
		// button.
		JPopupMenu menu=(JPopupMenu) a.getValue("popupMenu");
		
		JButton button;
		
		if (menu!=null)
			button=new JMenuButton( menu);
		else
			button=new JButton();
		
		// This is set before setAction so the button shows only the icon and never takes the
		// action's name as text.
		button.putClientProperty("hideActionText", Boolean.TRUE);
		
		button.setAction(a);
		
		return button;
	}

	public static JToolBar createToolBar()
	{
		JToolBar tb = new JToolBar()
		{
			// Keeps the bar from being squashed vertically. Minimum width stays at the 10 set
			// below, and minimum height follows the preferred height.
			public Dimension getMinimumSize() {
				Dimension pref=getPreferredSize();
				Dimension min=super.getMinimumSize();
				
				min.height=pref.height;
				
				return min;
			}
		};
		
		tb.setMargin(new Insets(0,0,0,0));
		tb.setFloatable(false);
		tb.setBorder(null);
		tb.setMinimumSize( new Dimension(10,10));
		
		return tb;
	}
}

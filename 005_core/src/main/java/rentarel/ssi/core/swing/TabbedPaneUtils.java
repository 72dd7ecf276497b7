/*
 * Computes rectangles around a JTabbedPane's row of tabs from the bounds of each tab. Two helpers
 * find the highest top edge and the lowest bottom edge over all tabs. getEmptySpaceBounds runs
 * from the last tab's right edge, and getTabStripBounds from the first tab's left edge, to the
 * pane's inner right edge. Both return an empty rectangle when there are no tabs.
 */
package rentarel.ssi.core.swing;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class TabbedPaneUtils  {
		
	private static int getBottomOfTabs(JTabbedPane pane) {
		
		int bottomMostY = 0;
		
		for(int i=0;i < pane.getTabCount(); i++) {
			Rectangle tabBounds = pane.getBoundsAt(i);
			
			bottomMostY = Math.max(bottomMostY, tabBounds.y + tabBounds.height);	        	
		}
		
		return bottomMostY;
	}
	
	private static int getTopOfTabs(JTabbedPane pane) {
		
		// Starts at MAX_VALUE so that any tab lowers it, and callers guard against zero tabs.
		int topMostY = Integer.MAX_VALUE;
		
		for(int i=0;i < pane.getTabCount(); i++) {
			Rectangle tabBounds = pane.getBoundsAt(i);
			
			topMostY = Math.min(topMostY, tabBounds.y);	        	
		}
		
		return topMostY;
	}
	
	public static Rectangle getEmptySpaceBounds(JTabbedPane pane) {
		
		// Checked only when assertions are enabled.
		assert(pane.getTabPlacement() == SwingConstants.TOP);
		
		if (pane.getTabCount() == 0) return new Rectangle();
		
		Insets insets = pane.getInsets();
				
		Rectangle lastTab = pane.getBoundsAt(pane.getTabCount()-1);
		
		
		int x = lastTab.x + lastTab.width;
		int y = getTopOfTabs(pane);
		// For a pane 400 wide with a right inset of 2, where the last tab ends at x 250, the width
		// is 148.
		int width = pane.getWidth() - insets.right - x;
		int height = getBottomOfTabs(pane) - y;
		
		return new Rectangle(x, y, width, height);
		
	}
	
	public static Rectangle getTabStripBounds(JTabbedPane pane) {
		
		
		if (pane.getTabCount() == 0) return new Rectangle();
		
		Insets insets = pane.getInsets();
		
		Rectangle firstTab = pane.getBoundsAt(0);
		
		
		int x = firstTab.x;
		int y = getTopOfTabs(pane);
		int width = pane.getWidth() - insets.right - x;
		int height = getBottomOfTabs(pane) - y;
		
		return new Rectangle(x, y, width, height);
		
	}
	
}

/*
 * A Metal tabbed-pane UI that makes the selected tab stand out. Its text uses a bold font 6 points
 * larger than the pane font, its size is measured with that font's metrics, and its background is
 * a vertical gradient from white to the select colour. The content area is filled with the
 * "TabbedPane.selected" colour, or with the pane background if that colour is missing, and only
 * its top edge is drawn. installUI must run before painting or sizing, because boldFM is set
 * there.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

class TaskTabbedPaneUI extends MetalTabbedPaneUI
{
    private Font boldFont = null;
    private FontMetrics boldFM = null;
    private Color selectedColor;
    
    public TaskTabbedPaneUI(Font font)
    {
        super();
        // A 16-point pane font gives a 22-point bold font.
        boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize()+6);
    }
    
    public void installUI(JComponent c)
    {
        super.installUI(c);
        // Font metrics need a component, so they are taken here rather than in the constructor.
        boldFM = c.getFontMetrics(boldFont);
    }
    
    protected void installDefaults()
    {
        super.installDefaults();
        
        selectedColor = UIManager.getColor("TabbedPane.selected");
        // selectHighlight and selectColor are protected fields of MetalTabbedPaneUI. If Metal's
        // defaults leave selectColor null, it falls back to "TabbedPane.selected".
        selectHighlight = UIManager.getColor("TabbedPane.highlight");
        if (selectColor == null)
            selectColor = selectedColor;
    }

    protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics,
        int tabIndex, String title, Rectangle textRect, boolean isSelected)
    {
        if (isSelected)
        {
            // Ignores the given text rectangle and centres the bold title in the tab bounds. For a
            // tab at x=10, width 120, and a title 80 wide, centerX is 70 and rect.x is 30. For
            // y=0, height 40 and a font height of 28, centerY is 20 and rect.y is 6.
            Rectangle rect = getTabBounds(tabPane, tabIndex);
            int centerX = rect.x + rect.width/2;
            int centerY = rect.y + rect.height/2;
            int height = boldFM.getHeight();
            int width = boldFM.stringWidth(title);
            rect.x = centerX - width/2;
            rect.y = centerY - height/2;
            rect.width = width;
            rect.height = height;
            
            super.paintText(g, tabPlacement, boldFont, boldFM, tabIndex, title, rect, isSelected);
        }
        else
            super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
    }

    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
    {
        if (tabPane.getSelectedIndex() == tabIndex)
        {
            // Measuring the selected tab with the bold metrics makes it wide enough for the larger
            // title.
            return super.calculateTabWidth(tabPlacement, tabIndex, boldFM);
        }
        else
            return super.calculateTabWidth(tabPlacement, tabIndex, metrics);
    }

    protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight)
    {
        if (tabPane.getSelectedIndex() == tabIndex)
        {
            // The selected tab's height uses the bold font height, and calculateMaxTabHeight later
            // picks it up.
            return super.calculateTabHeight(tabPlacement, tabIndex, boldFM.getHeight());
        }
        else
            return super.calculateTabHeight(tabPlacement, tabIndex, fontHeight);
    }

    public Dimension getPreferredSize(JComponent c)
    {
        int height = calculateMaxTabHeight(tabPane.getTabPlacement());
        // The tallest tab plus 6 sets the height, and the Integer.MAX_VALUE width lets the tab
        // strip stretch across its container.
        return new Dimension(Integer.MAX_VALUE, height+6);
    }
    
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
    {
        int width = tabPane.getWidth();
        int height = tabPane.getHeight();
        Insets insets = tabPane.getInsets();

        // Starts from the area inside the insets, then removes the tab area on the side where tabs
        // are placed. With TOP placement, insets 0, a tab area 40 high and a pane 60 high, y
        // becomes 40 and h becomes 20.
        int x = insets.left;
        int y = insets.top;
        int w = width - insets.right - insets.left;
        int h = height - insets.top - insets.bottom;

        switch(tabPlacement)
        {
            case LEFT:
                x += calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                w -= (x - insets.left);
                break;
            case RIGHT:
                w -= calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                break;
            case BOTTOM:
                h -= calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                break;
            case TOP:
            default:
                y += calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                h -= (y - insets.top);
        }

        if (selectedColor == null)
            g.setColor(tabPane.getBackground());
        else
            g.setColor(selectedColor);
        // Fills the whole content area before the edge is drawn.
        g.fillRect(x, y, w, h);

        // Only the top-edge routine is called, so the other three content edges are not outlined.
        paintContentBorderTopEdge(g, tabPlacement, selectedIndex, x, y, w, h);
    }

    /**
     * Paints the selected tab with a gradient background.
     */
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex,
        int x, int y, int w, int h, boolean isSelected)
    {
        if (isSelected)
        {
            // If selectColor is still null it takes the tab's own background and keeps it for
            // later paints.
            if (selectColor == null)
                selectColor = tabPane.getBackgroundAt(tabIndex);
            // The gradient runs from white at the tab's top (y) to selectColor at its bottom (y+h).
            GradientPaint paint = new GradientPaint(0.0f, y, Color.WHITE, 0.0f, y + h, selectColor);
            ((Graphics2D)g).setPaint(paint);
            // Fills Metal's tab shape with the gradient paint set just above.
            paintTabBackMetal(g, tabPlacement, x, y, w, h);
        }
        else
            super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
    }

    private void paintTabBackBasic(Graphics g, int tabPlacement, int x, int y, int w, int h) {
        switch(tabPlacement)
        {
            case BOTTOM:
                g.fillRect(x+1, y, w-3, h-1);
                break;
            case LEFT:
                g.fillRect(x+1, y+1, w-2, h-3);
                break;
            case RIGHT:
                g.fillRect(x, y+1, w-2, h-3);
                break;
            case TOP:
            default:
                g.fillRect(x+1, y+1, w-3, h-1);
        }
    }

    private void paintTabBackMetal(Graphics g, int tabPlacement, int x, int y, int w, int h) {
        switch(tabPlacement)
        {
            case BOTTOM:
                g.fillRect(x+2, y, w-2, h-4);
                g.fillRect(x+5, (y + h-1)-3, w-5, 3);
                break;
            case LEFT:
                g.fillRect(x+5, y+1, w-5, h-1);
                g.fillRect(x+2, y+4, 3, h-4);
                break;
            case RIGHT:
                g.fillRect(x+1, y+1, w-5, h-1);
                g.fillRect(x + (w-1)-3, y+5, 3, h-5);
                break;
            case TOP:
            default:
                // For TOP with x=0, y=0, w=100, h=30, this fills (4,2,96,28) and a strip
                // (2,5,2,25). That leaves the top-left corner unfilled, which matches Metal's
                // notched tab corner.
                g.fillRect(x+4, y+2, (w-1)-3, (h-1)-1);
                g.fillRect(x+2, y+5, 2, h-5);
        }
    }
}

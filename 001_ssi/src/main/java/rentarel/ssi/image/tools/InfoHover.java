package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import rentarel.ssi.image.Navigation;

/**
 * Handles showing a panel of text information on the canvas
 * that sits with one corner at a target point.
 *
 */
public class InfoHover {
  /**
   * Derived once when the class loads: a bold version of a default JPanel's font. All measuring
   * and painting use this font.
   */
  private static final Font FONT = (new JPanel()).getFont().deriveFont(Font.BOLD);
  private static final Color COLOR = Color.BLUE.darker();

  // Distance between mousepointer and the InfoHover
  private static final int MOUSE_DISTANCE = 3;
  // Height of empty lines - used as an separator
  private static final int EMPTY_LINE_HEIGHT = 4;

  // Matte applied around text
  private static final int XMATTE = 4;
  private static final int YMATTE = 2;

  /**
   * Return the dimension of the bounding box to hold all of these lines in pixel coordinates.
   *
   * @param lines The lines to fit in the box
   * @param g The graphics context to fit the lines into
   * @return The bounding box
   */
  public static Dimension boundingBox(String[] lines, Graphics2D g) {
    FontMetrics fm = g.getFontMetrics(FONT);
    double maxw = 0.0;
    // Every non-empty line is given the FontMetrics height, and every empty line is given
    // EMPTY_LINE_HEIGHT. paint advances by the same amounts.
    int h = fm.getHeight();
    int hsum = h;
    int numEmpty = 0;
    for (int i = 0; i < lines.length; ++i) {
      maxw = Math.max(maxw, fm.stringWidth(lines[i]));
      if (lines[i].length() == 0) numEmpty++;
    }
    maxw = Math.ceil(maxw);
    // Example: three lines, one of them empty, with h = 15 give 15 * 2 + 4 = 34. Adding 2 * YMATTE
    // makes the box 38 tall.
    hsum *= lines.length - numEmpty;
    hsum += EMPTY_LINE_HEIGHT * numEmpty;  // Separator height.
    return new Dimension((int) (maxw + 2 * XMATTE), hsum + 2 * YMATTE);
  }

  /**
   * Returns the display point of the top-left corner such that the panel of
   * the given dimension can be placed near the mouse pointer.
   *
   * @param dim The dimension of the panel to display
   * @param nav The navigation translation for the canvas
   * @param pt The default location of the mouse
   * @return The top-left corner of the Info Hover
   */
  public static Point displayPoint(Dimension dim, Navigation nav, Point pt) {
    Rectangle2D visRect = nav.orientedToDisplay(nav.getVisibleBounds());
    // Converts the visible image area to display coordinates and rounds each field to the nearest
    // pixel.
    Rectangle visible = new Rectangle(
      (int) (visRect.getX() + 0.5),
      (int) (visRect.getY() + 0.5),
      (int) (visRect.getWidth() + 0.5),
      (int) (visRect.getHeight() + 0.5)
    );

    // TODO: Make sure this really does what I want: the goal is
    // for the hover not to include the mouse itself.
    Point loc = new Point(pt.x + MOUSE_DISTANCE + 1, pt.y - dim.height - MOUSE_DISTANCE + 1);

    // If the hover would be mostly offscreen, make it screen based.
    if (loc.x < visible.x)
      loc.x = visible.x;
    // The right edge is checked after the left edge, so a panel wider than the view is pinned to
    // the right edge and may start left of it. The bottom check likewise wins over the top check.
    if (loc.x + dim.width > visible.getMaxX())
      loc.x = (int) visible.getMaxX() - dim.width;
    if (loc.y < visible.y)
      loc.y = visible.y;
    if (loc.y + dim.height > visible.getMaxY())
      loc.y = (int) visible.getMaxY() - dim.height;
    return loc;
  }

  /**
   * Paint this info hover onto the graphics context.
   *
   * @param lines Array of lines of strings to paint
   * @param g The graphics context to paint into
   * @param nav The navigation for display
   * @param pt Where the mouse is located
   */
  public static void paint(String[] lines, Graphics2D g, Navigation nav, Point pt) {
    paint(lines, g, getBounds(lines, g, nav, pt));
  }

  /**
   * Gives the same rectangle that paint fills, so callers can use it to find the area to repaint.
   */
  public static Rectangle getBounds(String[] lines, Graphics2D g, Navigation nav, Point pt) {
    Dimension dim = boundingBox(lines, g);
    Point pt2 = displayPoint(dim, nav, pt);
    return new Rectangle(pt2.x, pt2.y, dim.width, dim.height);
  }

  public static void paint(String[] lines, Graphics2D g, Rectangle rect) {
    // Paint the background panel
    g.setFont(FONT);

    // 60% opaque white, inset one pixel inside the outline, with 16 pixel corner arcs.
    g.setColor(new Color(1f, 1f, 1f, 0.6f));
    g.fillRoundRect(rect.x+1, rect.y+1, rect.width - 2, rect.height - 2, 16, 16);
    g.setColor(Color.BLACK);
    // The width and height are reduced by one so the outline's right and bottom pixels stay inside
    // rect.
    g.drawRoundRect(rect.x, rect.y, rect.width - 1, rect.height - 1, 16, 16);

    // Paint the text
    int lineH = g.getFontMetrics(FONT).getHeight();
    // The baseline is the line's ascent below y, so the text top starts YMATTE below the border.
    int y = rect.y + YMATTE;
    for (int i = 0; i < lines.length; ++i) {
      if (lines[i].length() > 0) {
        g.setColor(COLOR);
        LineMetrics lm = FONT.getLineMetrics(lines[i], g.getFontRenderContext());
        g.drawString(lines[i], rect.x + XMATTE, y + lm.getAscent());
        y += lineH;
      }
      else { // Paint the separator
        g.setColor(Color.BLACK);
        int yi = y + YMATTE;
        // The separator is inset 15 pixels from each side. It is skipped when the panel is too
        // narrow to leave any length.
        int xi = rect.x + XMATTE * 3 + 3;
        int xmax = rect.x + rect.width - XMATTE * 3 - 3;
        if (xmax > xi) g.drawLine(xi, yi, xmax, yi);
        y += EMPTY_LINE_HEIGHT;
      }

    }
  }
}

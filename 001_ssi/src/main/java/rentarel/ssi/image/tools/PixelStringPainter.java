package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

import rentarel.ssi.image.IntensityCalculator;

/**
 * Class for painting strings representing the intensity of pixels within the
 * image.
 */
public class PixelStringPainter {
    /**
     * Colours and font are static, so setColor and setFontSize on any instance change them for
     * every painter.
     */
    private static Color backColor = new Color(1f, 1f, 1f, 0.6f);
    private static Color foreColor = Color.white;
    private static Font font = UIManager.getFont("Label.font").deriveFont(12f);

    /**
     * Get color to draw text in.
     */
    public Color getColor() {
        return foreColor;
    }

    /**
     * Set color to draw text in.
     */
    public void setColor(Color color) {
        PixelStringPainter.foreColor = color;
    }

    /**
     * Get font size
     */
    public int getFontSize() {
        return font.getSize();
    }

    /**
     * Set font size (same for all)
     */
    public void setFontSize(int size) {
        font = font.deriveFont((float) size);
    }

    /**
     * Is there enough room to paint?
     *
     * @param rect Rectangle of a pixel
     * @param g    Graphics to check for drawing
     * @return true if there is enough room
     */
    public boolean canDraw(Rectangle2D rect, Graphics2D g) {
        // A cell must fit a seven-character reference string before any text is drawn.
        return canDraw(rect, g, "0000000");
    }

    /**
     * Is there enough room to paint the desired string?
     *
     * @param rect   Rectangle of a pixel
     * @param g      Graphics to check for drawing
     * @param string String to test
     * @return true if there is enough room
     */
    public boolean canDraw(Rectangle2D rect, Graphics2D g, String string) {
        // Needs more than 4 units of spare width: a string 30 wide needs a cell wider than 34.
        return rect.getWidth() > getStringSize(g, string).getWidth() + 4;
    }

    /**
     * Draw the strings representing intensities
     *
     * @param cell   Rectangle of a pixel in the g coordinate system
     * @param area   Rectangle in the g coordinate system which we are drawing
     *               within
     * @param source The source of the pixel intensities
     * @param g      The graphics on which to paint
     */
    public void drawIntensities(Rectangle2D cell, Rectangle2D area, IntensityCalculator source, Graphics2D g) {
        double cellw = cell.getWidth();
        double cellh = cell.getHeight();
        // For each cell of this pixel, draw a text
        int col = 0;
        // The 0.001 tolerance absorbs rounding from repeated addition of cellw. col and row count
        // cells from the first one and are used as intensity indices.
        for (double x = cell.getX(); x < area.getMaxX() + 0.001; x += cellw) {
            int row = 0;
            for (double y = cell.getY(); y < area.getMaxY() + 0.001; y += cellh) {
                int v = source.getIntensity(col, row);
                drawString(g, String.valueOf(v), x + cellw / 2, y + cellh / 2);
                row++;
            }
            col++;
        }
    }

    /**
     * Draw a string centered on a point.
     *
     * @param g The graphics on which to paint
     * @param x Center of string to draw
     * @param y Center of string to draw
     * @param s String to draw
     */
    public void drawString(Graphics2D g, String s, double x, double y) {
        // Font and colour are restored at the end, so the caller's Graphics state is unchanged.
        Font save = g.getFont();
        Color saveCol = g.getColor();

        g.setFont(font);
        Rectangle2D bounds = getStringSize(g, s);
        double w = bounds.getWidth();
        double h = bounds.getHeight();

        // Text 20 by 10 centred at (50,40) gives left 39, top 34 and height 13, with the baseline
        // at 34 + 13 - 2 = 45.
        int left = (int) Math.floor(x - w / 2 - 1);
        int top = (int) Math.floor(y - h / 2 - 1);
        int width = (int) Math.ceil(w + 3);
        int height = (int) Math.ceil(h + 3);

        g.setColor(backColor);
        g.fillRect(left, top, width, height);
        g.setColor(foreColor);
        g.drawString(s, left + 1, top + height - 2);

        g.setFont(save);
        g.setColor(saveCol);
    }

    /**
     * Visual bounds cover only the inked glyphs, which can be narrower than the advance width.
     */
    private final Rectangle2D getStringSize(Graphics2D g, String s) {
        FontRenderContext ctx = g.getFontRenderContext();
        GlyphVector v = font.createGlyphVector(ctx, s);
        Rectangle2D bounds = v.getVisualBounds(); // TODO: should be vanilla bounds?
        return bounds;
    }
}

/*
 * Draws an image scaled by a zoom factor and shifted by an origin offset, and converts screen
 * coordinates back to image pixels for hit testing. The zoom and origin setters repaint only when
 * a value actually changes.
 */
package rentarel.ssi.grip;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class JImageViewPanel extends JPanel {
    private Image image = null;
    private double zoom = 1.0;
    private int originX = 0;
    private int originY = 0;

    public JImageViewPanel() {
        this(null);
    }

    public JImageViewPanel(Image image) {
        super();
        setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        setLayout(null);
        this.image = image;
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    public Image getImage() {
        return image;
    }

    public void setZoom(double newZoom) {
        if (zoom != newZoom) {
            zoom = newZoom;
            repaint();
        }
    }

    public double getZoom() {
        return zoom;
    }

    public void setOrigin(int newX, int newY) {
        boolean changed = false;
        if (originX != newX) {
            originX = newX;
            changed = true;
        }
        if (originY != newY) {
            originY = newY;
            changed = true;
        }
        if (changed == true) {
            repaint();
        }
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            // Shifts drawing to the origin; the matching translate back keeps later painting on
            // the same Graphics unshifted.
            g.translate(originX, originY);
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            int scaledWidth = toPixel(w);
            int scaledHeight = toPixel(h);
            // Draws the full source rectangle into a rectangle scaled by zoom. For example, a
            // 640x480 image at zoom 0.5 is drawn at 320x240.
            g.drawImage(image, 0, 0, scaledWidth, scaledHeight, 0, 0, w, h, this);
            g.translate(-originX, -originY);
        }
    }

    public Dimension getPreferredSize() {
        if (image == null) {
            return super.getPreferredSize();
        }
        // Reports the unscaled image size, whatever the zoom is.
        return new Dimension(image.getWidth(this), image.getHeight(this));
    }

    /**
     * Converts with the zoom only. For example, at zoom 2 the screen point (100, 50) becomes image
     * point (50, 25), which is a hit when it falls inside the image's width and height.
     */
    public boolean hitImage(int screenX, int screenY) {
        if (image == null) {
            return false;
        }
        double x = toImage(screenX);
        double y = toImage(screenY);
        return ((x >= 0) && (x < image.getWidth(null)) && (y >= 0) && (y < image.getHeight(null)));
    }

    /**
     * Rounds to the nearest pixel; for example, 101 image pixels at zoom 0.5 gives 50.5, which
     * rounds to 51.
     */
    protected int toPixel(double imagePixels) {
        return (int) Math.round(imagePixels * getZoom());
    }

    protected double toImage(int pixels) {
        return pixels / getZoom();
    }
}

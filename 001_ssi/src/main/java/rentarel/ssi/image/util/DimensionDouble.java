/*
 * Holds a width and a height as unrounded doubles so that Java 2D code taking a Dimension2D can
 * use them. setSize replaces both values together, and the getters return them exactly as stored.
 */
package rentarel.ssi.image.util;

import java.awt.geom.Dimension2D;

/**
 * A Dimension2D that keeps its width and height as doubles.
 */
public class DimensionDouble extends Dimension2D {
    private double width;
    private double height;

    public DimensionDouble(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }
}

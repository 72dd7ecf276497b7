/*
 * Part of the stand-in for Java Advanced Imaging (JAI), which no registry here serves: the "scale"
 * operation, done on plain Java2D rasters.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * Nearest-neighbour scaling: each destination pixel takes the data of the source pixel under its
 * centre, so pixel values are copied, never blended.
 */
class ScaleImage extends ComputedImage {
    private final RenderedImage source;
    private final float xScale;
    private final float yScale;

    /**
     * Takes no translation and no interpolation, unlike JAI's scale operation, which also has x
     * and y translations and an interpolation choice; here the translation is always zero and the
     * interpolation always nearest-neighbour.
     */
    ScaleImage(RenderedImage source, float xScale, float yScale, ImageLayout layout) {
        super(scaledBounds(source, xScale, yScale), layout, source.getSampleModel(),
                source.getColorModel());
        this.source = source;
        this.xScale = xScale;
        this.yScale = yScale;
    }

    private static Rectangle scaledBounds(RenderedImage source, float xScale, float yScale) {
        if (xScale <= 0 || yScale <= 0) {
            throw new IllegalArgumentException("scale factors must be positive");
        }
        int x0 = (int) Math.round(source.getMinX() * (double) xScale);
        int y0 = (int) Math.round(source.getMinY() * (double) yScale);
        int x1 = (int) Math.round((source.getMinX() + source.getWidth()) * (double) xScale);
        int y1 = (int) Math.round((source.getMinY() + source.getHeight()) * (double) yScale);
        return new Rectangle(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
    }

    void computeRect(WritableRaster dest, Rectangle area) {
        int[] sx = new int[area.width];
        int[] sy = new int[area.height];
        for (int i = 0; i < sx.length; i++) {
            sx[i] = sourceIndex(area.x + i, xScale, source.getMinX(), source.getWidth());
        }
        for (int j = 0; j < sy.length; j++) {
            sy[j] = sourceIndex(area.y + j, yScale, source.getMinY(), source.getHeight());
        }
        Raster src = source.getData(new Rectangle(sx[0], sy[0],
                sx[sx.length - 1] - sx[0] + 1, sy[sy.length - 1] - sy[0] + 1));
        Object pixel = null;
        for (int j = 0; j < sy.length; j++) {
            for (int i = 0; i < sx.length; i++) {
                pixel = src.getDataElements(sx[i], sy[j], pixel);
                dest.setDataElements(area.x + i, area.y + j, pixel);
            }
        }
    }

    private static int sourceIndex(int dest, float scale, int min, int size) {
        int s = (int) Math.floor((dest + 0.5) / scale);
        return Math.min(Math.max(s, min), min + size - 1);
    }
}

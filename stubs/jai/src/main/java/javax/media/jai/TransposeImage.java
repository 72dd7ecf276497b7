/*
 * Part of the stand-in for Java Advanced Imaging (JAI), which no registry here serves: the
 * "transpose" operation (flips and right-angle rotations), done on plain Java2D rasters.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

/**
 * Flips or rotates by right angles. The result has its origin where the source has it; diagonal
 * flips and 90/270 degree rotations swap width and height. Rotations are clockwise.
 */
class TransposeImage extends ComputedImage {
    private final RenderedImage source;
    private final TransposeType type;

    TransposeImage(RenderedImage source, TransposeType type, ImageLayout layout) {
        super(transposedBounds(source, type), layout, source.getSampleModel(),
                source.getColorModel());
        this.source = source;
        this.type = type;
    }

    private static Rectangle transposedBounds(RenderedImage source, TransposeType type) {
        if (type == null) {
            throw new IllegalArgumentException("transpose type is null");
        }
        if (swaps(type)) {
            return new Rectangle(source.getMinX(), source.getMinY(), source.getHeight(), source.getWidth());
        }
        return new Rectangle(source.getMinX(), source.getMinY(), source.getWidth(), source.getHeight());
    }

    private static boolean swaps(TransposeType type) {
        return type == TransposeDescriptor.FLIP_DIAGONAL || type == TransposeDescriptor.FLIP_ANTIDIAGONAL
                || type == TransposeDescriptor.ROTATE_90 || type == TransposeDescriptor.ROTATE_270;
    }

    void computeRect(WritableRaster dest, Rectangle area) {
        int[] corner1 = sourcePoint(area.x, area.y);
        int[] corner2 = sourcePoint(area.x + area.width - 1, area.y + area.height - 1);
        int sx = Math.min(corner1[0], corner2[0]);
        int sy = Math.min(corner1[1], corner2[1]);
        Raster src = source.getData(new Rectangle(sx, sy, Math.abs(corner1[0] - corner2[0]) + 1,
                Math.abs(corner1[1] - corner2[1]) + 1));
        Object pixel = null;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                int[] s = sourcePoint(x, y);
                pixel = src.getDataElements(s[0], s[1], pixel);
                dest.setDataElements(x, y, pixel);
            }
        }
    }

    /**
     * The source pixel that lands on destination pixel (x, y).
     */
    private int[] sourcePoint(int x, int y) {
        int dx = x - minX;
        int dy = y - minY;
        int w = source.getWidth() - 1;
        int h = source.getHeight() - 1;
        int sx;
        int sy;
        if (type == TransposeDescriptor.FLIP_VERTICAL) {
            sx = dx; sy = h - dy;
        } else if (type == TransposeDescriptor.FLIP_HORIZONTAL) {
            sx = w - dx; sy = dy;
        } else if (type == TransposeDescriptor.FLIP_DIAGONAL) {
            sx = dy; sy = dx;
        } else if (type == TransposeDescriptor.FLIP_ANTIDIAGONAL) {
            sx = w - dy; sy = h - dx;
        } else if (type == TransposeDescriptor.ROTATE_90) {
            sx = dy; sy = h - dx;
        } else if (type == TransposeDescriptor.ROTATE_180) {
            sx = w - dx; sy = h - dy;
        } else {
            sx = w - dy; sy = dx;
        }
        return new int[] {source.getMinX() + sx, source.getMinY() + sy};
    }
}

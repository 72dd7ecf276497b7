/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It holds only the members this project calls and does the work on plain Java2D rasters.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A RenderedImage laid out in a grid of tiles. Subclasses supply the tiles.
 */
public abstract class PlanarImage implements RenderedImage {
    protected int minX;
    protected int minY;
    protected int width;
    protected int height;
    protected int tileWidth;
    protected int tileHeight;
    protected int tileGridXOffset;
    protected int tileGridYOffset;
    /** The sample model of one tile. */
    protected SampleModel sampleModel;
    protected ColorModel colorModel;

    /**
     * Returns the image itself if it already is a PlanarImage, else a view of it whose tiles are
     * the image's own.
     */
    public static PlanarImage wrapRenderedImage(RenderedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }
        if (image instanceof PlanarImage) {
            return (PlanarImage) image;
        }
        return new Wrapper(image);
    }

    /**
     * A gray (one or two bands) or sRGB (three or four bands) component color model for a
     * component sample model, with alpha for two and four bands; null for any other sample model.
     */
    public static ColorModel createColorModel(SampleModel sm) {
        if (!(sm instanceof ComponentSampleModel) || sm.getNumBands() < 1 || sm.getNumBands() > 4) {
            return null;
        }
        int bands = sm.getNumBands();
        boolean alpha = bands == 2 || bands == 4;
        ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        return new ComponentColorModel(cs, sm.getSampleSize(), alpha, false,
                alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, sm.getDataType());
    }

    /**
     * Takes the bounds, tile grid and models of the given image.
     */
    protected void setLayout(RenderedImage image) {
        minX = image.getMinX();
        minY = image.getMinY();
        width = image.getWidth();
        height = image.getHeight();
        tileWidth = image.getTileWidth();
        tileHeight = image.getTileHeight();
        tileGridXOffset = image.getTileGridXOffset();
        tileGridYOffset = image.getTileGridYOffset();
        sampleModel = image.getSampleModel();
        colorModel = image.getColorModel();
    }

    public abstract Raster getTile(int tileX, int tileY);

    /**
     * Computes the given tiles (x, y tile indices) ahead of their use.
     */
    public Raster[] prefetchTiles(Point[] tileIndices) {
        Raster[] tiles = new Raster[tileIndices.length];
        for (int i = 0; i < tileIndices.length; i++) {
            tiles[i] = getTile(tileIndices[i].x, tileIndices[i].y);
        }
        return tiles;
    }

    public BufferedImage getAsBufferedImage() {
        WritableRaster raster = Raster.createWritableRaster(
                sampleModel.createCompatibleSampleModel(width, height), null);
        copyData(raster.createWritableTranslatedChild(minX, minY));
        return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
    }

    public Rectangle getBounds() {
        return new Rectangle(minX, minY, width, height);
    }

    public Vector getSources() {
        return null;
    }

    public Object getProperty(String name) {
        return Image.UndefinedProperty;
    }

    public String[] getPropertyNames() {
        return null;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public SampleModel getSampleModel() {
        return sampleModel;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getNumXTiles() {
        return Math.floorDiv(minX + width - 1 - tileGridXOffset, tileWidth) - getMinTileX() + 1;
    }

    public int getNumYTiles() {
        return Math.floorDiv(minY + height - 1 - tileGridYOffset, tileHeight) - getMinTileY() + 1;
    }

    public int getMinTileX() {
        return Math.floorDiv(minX - tileGridXOffset, tileWidth);
    }

    public int getMinTileY() {
        return Math.floorDiv(minY - tileGridYOffset, tileHeight);
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getTileGridXOffset() {
        return tileGridXOffset;
    }

    public int getTileGridYOffset() {
        return tileGridYOffset;
    }

    public Raster getData() {
        return getData(getBounds());
    }

    public Raster getData(Rectangle rect) {
        WritableRaster raster = Raster.createWritableRaster(
                sampleModel.createCompatibleSampleModel(rect.width, rect.height), rect.getLocation());
        return copyData(raster);
    }

    /**
     * Copies the part of this image that lies inside the raster's bounds into the raster.
     */
    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null) {
            raster = Raster.createWritableRaster(
                    sampleModel.createCompatibleSampleModel(width, height), new Point(minX, minY));
        }
        Rectangle area = raster.getBounds().intersection(getBounds());
        if (area.isEmpty()) {
            return raster;
        }
        int tx0 = Math.floorDiv(area.x - tileGridXOffset, tileWidth);
        int tx1 = Math.floorDiv(area.x + area.width - 1 - tileGridXOffset, tileWidth);
        int ty0 = Math.floorDiv(area.y - tileGridYOffset, tileHeight);
        int ty1 = Math.floorDiv(area.y + area.height - 1 - tileGridYOffset, tileHeight);
        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                Raster tile = getTile(tx, ty);
                Rectangle part = area.intersection(tile.getBounds());
                if (!part.isEmpty()) {
                    raster.setRect(tile.createChild(part.x, part.y, part.width, part.height,
                            part.x, part.y, null));
                }
            }
        }
        return raster;
    }

    /**
     * A PlanarImage view of another RenderedImage.
     */
    private static class Wrapper extends PlanarImage {
        private final RenderedImage image;

        Wrapper(RenderedImage image) {
            this.image = image;
            setLayout(image);
        }

        public Raster getTile(int tileX, int tileY) {
            return image.getTile(tileX, tileY);
        }

        public Object getProperty(String name) {
            return image.getProperty(name);
        }

        public String[] getPropertyNames() {
            return image.getPropertyNames();
        }
    }
}

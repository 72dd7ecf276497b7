/*
 * Part of the stand-in for Java Advanced Imaging (JAI), which no registry here serves: the common
 * ground of the operations below, done on plain Java2D rasters.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * An image whose tiles are computed from a source when first asked for and kept in the default
 * tile cache. The tiles keep the source's sample model (at tile size) and color model.
 */
abstract class ComputedImage extends PlanarImage {

    ComputedImage(Rectangle bounds, ImageLayout layout, SampleModel sourceSampleModel,
            ColorModel sourceColorModel) {
        minX = bounds.x;
        minY = bounds.y;
        width = bounds.width;
        height = bounds.height;
        tileWidth = layout != null && layout.getTileWidth() > 0
                ? layout.getTileWidth() : JAI.getDefaultTileSize().width;
        tileHeight = layout != null && layout.getTileHeight() > 0
                ? layout.getTileHeight() : JAI.getDefaultTileSize().height;
        tileGridXOffset = minX;
        tileGridYOffset = minY;
        sampleModel = sourceSampleModel.createCompatibleSampleModel(tileWidth, tileHeight);
        colorModel = sourceColorModel;
    }

    public Raster getTile(int tileX, int tileY) {
        if (tileX < getMinTileX() || tileX >= getMinTileX() + getNumXTiles()
                || tileY < getMinTileY() || tileY >= getMinTileY() + getNumYTiles()) {
            return null;
        }
        TileCache cache = JAI.getDefaultInstance().getTileCache();
        Raster tile = cache == null ? null : cache.getTile(this, tileX, tileY);
        if (tile == null) {
            WritableRaster dest = Raster.createWritableRaster(sampleModel, new Point(
                    tileX * tileWidth + tileGridXOffset, tileY * tileHeight + tileGridYOffset));
            Rectangle area = dest.getBounds().intersection(getBounds());
            computeRect(dest, area);
            tile = dest;
            if (cache != null) {
                cache.add(this, tileX, tileY, tile);
            }
        }
        return tile;
    }

    /**
     * Fills the given area (inside both the tile and the image) of the tile.
     */
    abstract void computeRect(WritableRaster dest, Rectangle area);
}

/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It holds only the members this project calls.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * A copy of an image held in tiles of the given size, with the source's color model and its
 * sample model at tile size. The tile grid starts at the image's origin.
 */
public class TiledImage extends PlanarImage {
    private final WritableRaster[][] tiles;

    public TiledImage(RenderedImage source, int tileWidth, int tileHeight) {
        setLayout(source);
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileGridXOffset = minX;
        this.tileGridYOffset = minY;
        this.sampleModel = source.getSampleModel().createCompatibleSampleModel(tileWidth, tileHeight);
        tiles = new WritableRaster[getNumXTiles()][getNumYTiles()];
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[i].length; j++) {
                tiles[i][j] = Raster.createWritableRaster(sampleModel,
                        new Point(minX + i * tileWidth, minY + j * tileHeight));
                tiles[i][j].setRect(source.getData(tiles[i][j].getBounds().intersection(getBounds())));
            }
        }
    }

    public Raster getTile(int tileX, int tileY) {
        int i = tileX - getMinTileX();
        int j = tileY - getMinTileY();
        if (i < 0 || i >= tiles.length || j < 0 || j >= tiles[i].length) {
            return null;
        }
        return tiles[i][j];
    }
}

/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It holds only the members this project calls: the tile size of an operation's result.
 */
package javax.media.jai;

public class ImageLayout {
    private int tileWidth;
    private int tileHeight;

    public ImageLayout setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        return this;
    }

    public ImageLayout setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
        return this;
    }

    /** 0 when not set. */
    public int getTileWidth() {
        return tileWidth;
    }

    /** 0 when not set. */
    public int getTileHeight() {
        return tileHeight;
    }
}

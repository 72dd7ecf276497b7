/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It holds only the members this project calls and does the work on plain Java2D rasters.
 */
package javax.media.jai;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.media.jai.operator.TransposeType;

/**
 * Creates the operations "scale" (nearest neighbour; parameters xScale, yScale, xTrans, yTrans,
 * interpolation), "transpose" (parameter type) and "stream" (an image read from a stream by
 * ImageIO), and holds the default tile size and tile cache.
 */
public final class JAI {
    /** Hint whose value is an ImageLayout giving the tile size of an operation's result. */
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new RenderingHints.Key(101) {
        public boolean isCompatibleValue(Object value) {
            return value instanceof ImageLayout;
        }
    };

    private static final JAI DEFAULT_INSTANCE = new JAI();

    private static Dimension defaultTileSize = new Dimension(512, 512);

    private TileCache tileCache = new TileCache(16L * 1024 * 1024);

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setDefaultTileSize(Dimension tileSize) {
        defaultTileSize = new Dimension(tileSize);
    }

    public static Dimension getDefaultTileSize() {
        return new Dimension(defaultTileSize);
    }

    public static TileCache createTileCache(long memoryCapacity) {
        return new TileCache(memoryCapacity);
    }

    public void setTileCache(TileCache tileCache) {
        this.tileCache = tileCache;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(KEY_IMAGE_LAYOUT);
        if ("scale".equalsIgnoreCase(opName)) {
            RenderedImage source = args.getRenderedSource(0);
            float xScale = args.getNumParameters() > 0 ? args.getFloatParameter(0) : 1.0F;
            float yScale = args.getNumParameters() > 1 ? args.getFloatParameter(1) : 1.0F;
            return new RenderedOp(new ScaleImage(source, xScale, yScale, layout));
        }
        if ("transpose".equalsIgnoreCase(opName)) {
            RenderedImage source = args.getRenderedSource(0);
            TransposeType type = (TransposeType) args.getObjectParameter(0);
            return new RenderedOp(new TransposeImage(source, type, layout));
        }
        throw new IllegalArgumentException("Operation not supported: " + opName);
    }

    /**
     * "stream": reads the image from the stream (a SeekableStream) with ImageIO.
     */
    public static RenderedOp create(String opName, Object param) {
        if (!"stream".equalsIgnoreCase(opName)) {
            throw new IllegalArgumentException("Operation not supported: " + opName);
        }
        RenderedImage image;
        try {
            image = ImageIO.read((InputStream) param);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read the stream: " + e.getMessage(), e);
        }
        if (image == null) {
            throw new IllegalArgumentException("No reader accepts the stream");
        }
        return new RenderedOp(PlanarImage.wrapRenderedImage(image));
    }
}

/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It holds only the members this project calls.
 */
package javax.media.jai;

import java.awt.image.Raster;

/**
 * The result of JAI.create: the operation's image, whose tiles it hands on.
 */
public class RenderedOp extends PlanarImage {
    private final PlanarImage rendering;

    RenderedOp(PlanarImage rendering) {
        this.rendering = rendering;
        setLayout(rendering);
    }

    public Raster getTile(int tileX, int tileY) {
        return rendering.getTile(tileX, tileY);
    }
}

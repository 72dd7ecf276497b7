package rentarel.ssi.image;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.media.jai.TiledImage;

import org.apache.log4j.Logger;

import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;

import tcl.lang.Interp;
import tcl.lang.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Command to open images from disk.
 * Usage: <code>Image::OpenImage [-Subsampling n] [-TileSize list] [-SourceRegion list] filename</code>.
 * <ul>
 * <li>[-Subsampling n]
 * set read-time image downsampling rate to n</li>
 * <li>[-TileSize list]
 * break up the image into tiles of the given width and height, in pixels</li>
 * <li>[-SourceRegion list]
 * read only the region given as x, y, width and height</li>
 * <li>filename - path and name of file to open</li>
 * </ul>
 * @module Image
 */
public class OpenImageCommand extends Command {

  private static final Logger LOGGER = Logger.getLogger(OpenImageCommand.class);

  /**
   * Subsampling defaults to 1. TileSize and SourceRegion stay null unless given.
   */
  @Override
  protected void execute(Interp interp, TclObject[] argv) throws TclException {
    Monitor mon = MonitorFactory.start("OpenImageCommand.execute");
    try {
    TclCommandArgs args = new TclCommandArgs(interp, argv);
    String filename = args.getString(interp, "Filename");
    int subsampling = 1;
    if (args.containsKey("Subsampling")) {
      subsampling = args.getInteger(interp, "Subsampling");
    }
    // Parse the TileSize value, if one was given
    int[] tileSize = null;
    if (args.containsKey("TileSize")) {
      tileSize = args.getIntegerList(interp, "TileSize");
      // TileSize must hold exactly width and height.
      if (tileSize.length != 2) {
        throw new TclException(interp, "TileSize value must be a list of 2 elements");
      }
    }

    // Parse the SourceRegion value, if one was given
    Rectangle sourceRegion = null;
    if (args.containsKey("SourceRegion")) {
      int[] tmp = args.getIntegerList(interp, "SourceRegion");
      if (tmp.length != 4) {
        throw new TclException(interp, "SourceRegion value must be a list of 4 elements");
      }
      // Values are taken in x, y, width, height order.
      sourceRegion = new Rectangle(tmp[0], tmp[1], tmp[2], tmp[3]);
    }

    try {
      // Read the image
      RenderedImage image = null;
      IIOImage iioImage = ImageUtilities.readImage(
          new File(filename), subsampling, sourceRegion, null, null);
      // Both a null IIOImage and one without a rendered image end in the same TclException.
      if (iioImage != null) {
	      image = iioImage.getRenderedImage();
      }
      if (image == null) {
        throw new TclException(interp, "Unable to read image " + filename);
      }
      // Split the image into tiles, if the TileSize value was given
      if (tileSize != null) {
        int tileWidth = tileSize[0];
        int tileHeight = tileSize[1];
        // A tile size that does not divide the image evenly falls back to one tile spanning that
        // axis. For example, width 3000 with tile width 512 leaves 440, so the tile width becomes
        // 3000.
        if (image.getWidth() % tileWidth != 0) {
          LOGGER.warn("Could not tile width");
          tileWidth = image.getWidth();
        }
        if (image.getHeight() % tileHeight != 0) {
          LOGGER.warn("Could not tile height");
          tileHeight = image.getHeight();
        }
        LOGGER.info("Tiling: " + tileWidth + " " + tileHeight);

        image = new TiledImage(image, tileWidth, tileHeight);
        // The tiled image replaces the one inside the same IIOImage, so the rest of that object is
        // kept.
        iioImage.setRenderedImage(image);
      }

      // The Tcl result wraps the IIOImage itself, not just the rendered image.
      interp.setResult(ReflectObject.newInstance(interp, IIOImage.class, iioImage));
    } catch (IOException e) {
      throw new TclException(interp, "Error reading image " + filename + ": " + e.getMessage());
    }
    } finally {
      mon.stop();
    }
  }
}

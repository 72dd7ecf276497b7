package rentarel.ssi.instrument;

import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;

import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.image.ImageUtilities;
import rentarel.ssi.imageio.RentarelImageReadParam;
import rentarel.ssi.imageio.SsiMetadata;

/**
 * Writes out thumbnails of the images collected during a scan.
 * 
 */
class ThumbnailWriter {

  private DisplayProperties props = null;

  /**
   * Called at the start of each scan, so the scan's first image is read without the previous
   * scan's display properties.
   */
  void scanStarted() {
    props = null;
  }

  IIOImage imageCollected(File uri) throws IOException {
    // reuse the display properties of the previous image of the scan, if any
    RentarelImageReadParam param = null;
    if (props != null) {
      param = new RentarelImageReadParam(props);
    }
    IIOImage readImage = ImageUtilities.readImage(uri, 1, null, param, null);
    ScanTemplate t = null;

    // The template and the sequence number both come from the image file name.
    t = ScanTemplate.createFromFilename(uri.toString());

    // writes out the thumbnail
    ImageUtilities.writeThumbnail(t, t.getSeqNum(uri), param);

    // remember the display properties for the next image
    props = SsiMetadata.getDisplayProperties(readImage.getMetadata());
    return readImage;
  }
}

package rentarel.ssi.dtrek.predict;

import java.io.File;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.dtrek.swing.JProcessedImages;
import rentarel.ssi.image.ImageDisplayQueue;

/**
 * Update the user interface to display the predict reflections.
 */
public class PredictImageUpdate {
  private static final Logger LOGGER = Logger.getLogger(PredictImageUpdate.class);

  /**
   * init must be called before update, or update fails on a null display.
   */
  private static JProcessedImages IMAGE_UPDATE;

  /**
   * Setup this class to fetch processed images from JProcessedImages.
   *
   * @param display The single source of processed images
   */
  public static void init(JProcessedImages display) {
    IMAGE_UPDATE = display;
  }

  private static ImageDisplayQueue.Hints HINTS = new ImageDisplayQueue.Hints();
  static {
    // Forced display is set once and shared by every update.
    HINTS.setForceDisplay(true);
  }

  /**
   * Shows only the first image of the first sequence, overlaid with dtpredict.ref from the
   * processing directory. When there are no images, nothing is shown.
   */
  public static synchronized void update(Predict predict) {
    Sequence[] images = predict.getImages().toArray();
    if (images.length > 0) {
      int start = images[0].start();
      File image = predict.getResolvedTemplate().buildFile(start);
      // A relative template path is resolved against the image directory.
      if (!image.isAbsolute())
        image = new File(predict.getImageDirectory().getAbsoluteDirectory(), image.toString());

      File procDir = predict.getProcessingDirectory().getAbsoluteDirectory();
      IMAGE_UPDATE.displayLater(image, new File(procDir, "dtpredict.ref"), HINTS);
    }
  }
}

/*
 * After a Find run, shows the first image of the step's selection together with dtfind.ref from
 * its processing directory. init must store the display before update sees a non-empty selection;
 * otherwise IMAGE_UPDATE is null. All updates share one Hints object, and the static block sets it
 * to force display.
 */
package rentarel.ssi.dtrek.find;

import java.io.File;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.dtrek.swing.JProcessedImages;
import rentarel.ssi.image.ImageDisplayQueue;

public class FindImageUpdate {
   private static final Logger LOGGER = Logger.getLogger(FindImageUpdate.class);
   private static JProcessedImages IMAGE_UPDATE;
   private static ImageDisplayQueue.Hints HINTS =
      new ImageDisplayQueue.Hints();
   static {
      HINTS.setForceDisplay(true);
   }

   public static void init(JProcessedImages imageUpdate) {
      IMAGE_UPDATE = imageUpdate;
   }

   public static synchronized void update(Find find) {
      Sequence[] images = find.getImages().toArray();
      // With an empty selection, nothing is displayed.
      if (images.length > 0) {
         int image    = images[0].start();
         File imageFile =
            find.getResolvedTemplate().buildFile(image);
         // A relative name from the template is resolved against the step's image directory.
         if (!imageFile.isAbsolute()) {
            imageFile = new File(find.getImageDirectory().getAbsoluteDirectory(), imageFile.toString());
         }
         File procFile = find.getProcessingDirectory().getAbsoluteDirectory();
         IMAGE_UPDATE.displayLater(
            imageFile, new File(procFile, "dtfind.ref"), HINTS
         );
      }
   }
}

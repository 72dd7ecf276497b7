/*
 * When a refinement pass reads its reflections from images, this queues the first image of the
 * pass for display in a shared JProcessedImages view. It pairs that image with a file named
 * dtrefinetmp.ref in the processing directory. init must be called with the view before update,
 * because update uses the static field directly. The display hints are built once in the static
 * block and set to force display.
 */
package rentarel.ssi.dtrek.refine;

import java.io.File;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.dtrek.swing.JProcessedImages;
import rentarel.ssi.image.ImageDisplayQueue;

/**
 * If the reflections for a pass come from the image files update the JProcessedImages instance with the first
 * image file.
 */
public class RefineImageUpdate {
    private static final Logger LOGGER = Logger.getLogger(RefineImageUpdate.class);
    private static JProcessedImages IMAGE_UPDATE;
    private static ImageDisplayQueue.Hints HINTS = new ImageDisplayQueue.Hints();

    static {
        HINTS.setForceDisplay(true);
    }

    public static void init(JProcessedImages imageUpdate) {
        IMAGE_UPDATE = imageUpdate;
    }

    /**
     * Synchronized so that concurrent callers build and queue their files one at a time. It does
     * nothing for other reflection sources or when the image set yields no sequences.
     */
    public static synchronized void update(Refine refine) {
        if (refine.getReflectionSource() == ReflectionSource.IMAGES) {
            Sequence[] frames = refine.getImages().toArray();

            if (frames.length > 0) {
                // The first frame number of the first sequence selects the image shown.
                int frame = frames[0].start();

                File image = refine.getResolvedTemplate().buildFile(frame);

                // A relative path from the template is resolved against the image directory's
                // absolute path; an absolute one is used as it is.
                if (!image.isAbsolute()) {
                    image = new File(refine.getImageDirectory().getAbsoluteDirectory(),
                            image.toString());
                }

                File profile = refine.getProcessingDirectory().getAbsoluteDirectory();
                profile = new File(profile, "dtrefinetmp.ref");
                IMAGE_UPDATE.displayLater(image, profile, HINTS);
            }
        }
    }
}

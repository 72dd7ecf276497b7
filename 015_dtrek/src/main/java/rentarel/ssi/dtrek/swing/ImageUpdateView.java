/*
 * Shows images in an ImageHelper view. After each processing run that exits with status 0, it
 * loads the reflection list written to dtfind.ref in the working directory. A failed run loads
 * nothing, and a missing or unreadable file is only logged as a warning.
 */
package rentarel.ssi.dtrek.swing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.image.ImageHelper;
import rentarel.ssi.jdtrektools.DtFormatException;

/**
 * Shows images and loads the dtfind reflection list after a successful process.
 */
public class ImageUpdateView extends JView implements DtrekListener {

    private static final Logger LOGGER = Logger.getLogger(ImageUpdateView.class);
    private final MutableDirectory workingDir;
    private final ImageHelper imageHelper = new ImageHelper();

    public ImageUpdateView(MutableDirectory workingDir) {
        super("jdtprocess Image Update");
        this.workingDir = workingDir;
        add(imageHelper.createCompleteView());
    }

    /**
     * Nothing happens when a run starts.
     */
    public void processStarted(DtrekEvent ev) {
    }

    public void processFinished(DtrekEvent ev) {
        if (ev.getExitValue() == 0) {
            try {
                // The working directory is read when the run finishes, so its value at that moment
                // is the one used.
                File dtfindFile = new File(workingDir.get(), "dtfind.ref");
                imageHelper.loadReflnlist(dtfindFile.getAbsolutePath());
            } catch (FileNotFoundException ex) {
                LOGGER.warn("Failed to read dtfind.ref", ex);
            } catch (IOException ex) {
                LOGGER.warn("Failed to read dtfind.ref", ex);
            } catch (DtFormatException ex) {
                LOGGER.warn("Failed to read dtfind.ref", ex);
            }
        }
    }

}

package rentarel.ssi.dtrek.swing;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.core.util.FileFilter;

/**
 * Shows the user a dialog which lets them pick an image
 */
public class ImageFileChooser {

    /** Shows a dialog that allows the user to select an image. */
    public static File browse(File currentDir, Component component) {
        // Null when the user cancels or the dialog closes without approval.
        File result = null;
        JFileChooser fc = createChooser(currentDir, component);

        int option = fc.showOpenDialog(WindowUtilities.windowForComponent(component));
        if (option == JFileChooser.APPROVE_OPTION) {
            result = fc.getSelectedFile();
        }

        return result;
    }

    /** Creates a file chooser widget. */
    public static JFileChooser createChooser(File currentDir, Component component) {
        JFileChooser result = null;

        result = new JFileChooser();
        // Selects an .img/.osc filter; the chooser's accept-all filter stays available.
        FileFilter imageFilter = new FileFilter();
        imageFilter.addExtension("img");
        imageFilter.addExtension("osc");
        imageFilter.setDescription("diffraction images");
        result.setFileFilter(imageFilter);
        // A null currentDir leaves the chooser at the user's default directory.
        result.setCurrentDirectory(currentDir);

        return result;
    }

}

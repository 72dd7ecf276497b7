/*
 * Swing action titled "Image Movie" that opens a multi-select file chooser in the module's default
 * directory, with filters for diffraction and jpeg images. It remembers the chosen directory and
 * hands all selected files to the Displayable at once. A read failure is shown as a warning
 * dialog.
 */
package rentarel.ssi.image;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import rentarel.ssi.core.util.FileFilter;

public class MovieAction extends AbstractAction {

  private final Frame parent;
  private final Displayable displayable;

  public MovieAction(Frame parent, Displayable displayable) {
    super("Image Movie");
    this.parent = parent;
    this.displayable = displayable;
    // The icon comes from the classpath, so this resource must be on the classpath.
    URL iconURL = getClass().getResource("/rentarel/ssi/image/images/Image.gif");
    putValue(SMALL_ICON, new ImageIcon(iconURL));
    putValue(SHORT_DESCRIPTION, "Movie");
  }

  public void actionPerformed(ActionEvent e) {
    JFileChooser chooser = new JFileChooser();

    FileFilter jpg = new FileFilter();
    jpg.addExtension("jpg");
    jpg.addExtension("jpeg");
    jpg.setDescription("jpeg images");
    chooser.addChoosableFileFilter(jpg);

    FileFilter img = new FileFilter();
    img.addExtension("img");
    img.addExtension("osc");
    img.setDescription("diffraction images");
    // The diffraction filter is the active one when the dialog opens, and the jpeg filter is only
    // an extra choice.
    chooser.setFileFilter(img);

    chooser.setCurrentDirectory(ImageViewerModule.getDefaultDirectory());
    chooser.setMultiSelectionEnabled(true);
    if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
      // The directory is stored only when the dialog is approved, so a cancel leaves the shared
      // default unchanged.
      ImageViewerModule.setDefaultDirectory(chooser.getCurrentDirectory());

      File[] file = chooser.getSelectedFiles();

      try {
        // Runs on the thread that fired the action, and the whole selected array goes in one call.
        displayable.display(file);
      } catch (IOException e1) {
        JOptionPane.showMessageDialog(
            parent,
            "Failed to show movie: " + e1,
            "Error opening image",
            JOptionPane.WARNING_MESSAGE);
      }
    }
  }
}

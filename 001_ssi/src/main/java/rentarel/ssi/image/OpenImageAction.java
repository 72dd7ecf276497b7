/*
 * Swing action that opens a single image in three ways. It uses the fixed file given to the
 * constructor if there is one; otherwise it copies a file from the remote host when this is a
 * connected client; otherwise it lets the user pick a file. Each route ends in showImage, which
 * does the load on a new thread. That thread first brings the view to the front if a Visualization
 * was given. Transfer and read errors are reported in warning dialogs.
 */
package rentarel.ssi.image;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import rentarel.ssi.core.RemoteFileTransfer;
import rentarel.ssi.core.RemoteModule;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.util.FileFilter;

public class OpenImageAction extends AbstractAction {

  private final Visualization vis;
  private final Frame parent;
  private final Displayable displayable;
  /**
   * When not null, the action skips both the transfer and the dialog and always opens this file.
   */
  private final File file;

  public OpenImageAction(
      Frame parent, Displayable displayable, Visualization vis) {
    // Passes a null file, so this action asks the user or transfers remotely each time.
    this(parent, displayable, vis, null);
  }

  public OpenImageAction(Frame parent, Displayable displayable) {
    this(parent, displayable, null);
  }

  public OpenImageAction(
      Frame parent, Displayable displayable, Visualization vis, File file) {
    super("Open image...");
    this.parent = parent;
    this.displayable = displayable;
    this.vis = vis;
    this.file = file;
    if (file != null) {
      // The name drops the trailing "..." because no dialog follows.
      putValue(NAME, "Open image");
    }
    URL iconURL = getClass().getResource("/rentarel/ssi/image/images/Open.gif");
    putValue(SMALL_ICON, new ImageIcon(iconURL));
    putValue(SHORT_DESCRIPTION, "Open an image");
  }

  public void actionPerformed(ActionEvent e) {
    if (file != null) {
      showImage(file);
    } else {
      // A connected remote client fetches the file from the host on port 11004 into a fixed local
      // path. On a transfer error the failure is reported and nothing is shown.
      if(RemoteModule.isClient() && RemoteModule.isConnected()) {
        RemoteFileTransfer rft = new RemoteFileTransfer();
        try {
          rft.receiveFile(RemoteModule.getHost(), RemoteModule.FILETRANSFER_PORT, "C:\\Test.img");
        } catch (UnknownHostException e1) {
          e1.printStackTrace();
          transferFailed(e1);
          return;
        } catch (SecurityException e1) {
          e1.printStackTrace();
          transferFailed(e1);
          return;
        } catch (IOException e1) {
          e1.printStackTrace();
          transferFailed(e1);
          return;
        }

        // The same local path that receiveFile was given.
        File newFile = new File("C:\\Test.img");
        showImage(newFile);
      }
      else {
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
        chooser.setFileFilter(img);
    
        chooser.setCurrentDirectory(ImageViewerModule.getDefaultDirectory());
        // A cancelled dialog opens nothing and leaves the default directory unchanged.
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
          ImageViewerModule.setDefaultDirectory(chooser.getCurrentDirectory());
          showImage(chooser.getSelectedFile());
        }
      }
    }
  }

  /**
   * The message uses getMessage(), so an exception with no message shows as "Failed to receive
   * image: null".
   */
  private void transferFailed(Exception e) {
    JOptionPane.showMessageDialog(parent,
                                  "Failed to receive image: " + e.getMessage(),
                                  "Error opening image",
                                  JOptionPane.WARNING_MESSAGE);
  }

  void showImage(final File file) {
    // The thread name includes the file path.
    new Thread("Opening image " + file) {
      @Override
      public void run() {
        try {
          // Without a Visualization, the image loads into the Displayable without raising its
          // view.
          if (vis != null) {
            vis.bringViewToFront(displayable);
          }
          displayable.display(file);

        } catch (IOException e1) {
          JOptionPane.showMessageDialog(parent,
                                        "Failed to open " + file.toString() + ": " + e1.getMessage(),
                                        "Error opening image",
                                        JOptionPane.WARNING_MESSAGE);
          // getClass() here is the anonymous Thread subclass, so the warning is logged under that
          // inner class's logger name.
          Logger.getLogger(getClass()).warn("Unable to read image " + file.toString(), e1);
        }
      }
    }.start();
  }
}

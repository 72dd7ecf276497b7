package rentarel.ssi.instrument.swing;

import java.awt.GridLayout;
import java.awt.image.RenderedImage;
import java.io.File;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import rentarel.ssi.image.JThumbnail;

/**
 * <p>
 * <code>JImageHistory</code> provides a visual history of the images recently collected.
 * </p><p>
 * Each added image is shown as a thumbnail in a single row. The number of thumbnails
 * kept is bounded by the <code>MaxImageHistory</code> system property; once the bound
 * is reached the oldest thumbnails are removed.
 * </p>
 *
 * @see JImageHistoryThumb
 * @see JThumbnail
 */
public class JImageHistory extends JPanel {

  // Default maximum number of images kept in history
  private static final int MAX_NUM_IMAGES = 100;

  // Current maximum number of images that can be kept in history
  private int max = MAX_NUM_IMAGES;

  /**
   * Creates a new image history, reading its maximum size from the
   * <code>MaxImageHistory</code> system property if set.
   */
  public JImageHistory() {
    // One row whose column count grows with each thumbnail, so all thumbnails share the panel
    // width equally.
    setLayout(new GridLayout(1, 0));
    // handle max specified in system props
    String maxStr = System.getProperty("MaxImageHistory");
    if (maxStr != null) {
      try {
        // If the value does not parse, a warning is logged and the default of 100 is kept. The
        // property is read only here, once per instance.
        max = Integer.parseInt(maxStr);
      } catch (NumberFormatException e) {
        Logger.getLogger(JImageHistory.class)
        .warn("Illegally formatted number for MaxImageHistory system property: " + maxStr, e);
      }
    }
  }

  /**
   * Adds an image and its corresponding file to the history, removing the oldest
   * entries when the history is full.
   *
   * @param img a rendered image that will be shown as a component of the history.
   * @param file the file associated with the shown image.
   */
  public void add(RenderedImage img, File file) {
    JThumbnail thumb = new JThumbnail(img, file);
    // add appends, so index 0 is always the oldest thumbnail. With max 100 and 100 thumbnails
    // shown, one is removed before the new one is appended.
    while (getComponentCount() >= max) {
      remove(0);
    }
    add(thumb);
  }
}

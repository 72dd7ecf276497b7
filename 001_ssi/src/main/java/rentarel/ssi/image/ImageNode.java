/*
 * Presents an image file as a node in the explorer tree. createDataType supplies the DataType that
 * decides which files become ImageNodes and builds them. Each node builds its display panel,
 * wrapping a JDtImageInfo for the file, on the first getComponent call, and refresh rebuilds it
 * only after that. Read or format failures are logged and leave the panel empty.
 */
package rentarel.ssi.image;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.DataType;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.jdtrektools.DtFormatException;

/** Makes the JDtImageInfo available via DataNode. Primarily a wrapper for
 * the JDtImageInfo
 *
 */
public class ImageNode extends DataNode {
  /** URL for the icon */
  private static final URL url = ImageNode.class.getResource(
    "/rentarel/ssi/image/images/Image.gif");

  /** the icon */
  private static final Icon icon = new ImageIcon(url);

  /** the logger for the ImageNode class */
  private static final Logger LOGGER = Logger.getLogger(ImageNode.class);

  /** the image */
  private final File file;
  
  /** The component (created after the node is expanded) */
  private JComponent component;

  /**
   * Provides the image datatype.
   */
  static DataType createDataType() {
    return new DataType("Image", "Shows image information") {
      public boolean canHandleFile(File file) {
        String s = file.toString();
        int n = s.length();
        // Needs at least four characters, so "a.img" gives the ending "img". No dot is checked, so
        // "scanimg" also passes on to the readability test.
        if (n > 3) {
          String ending = s.substring(n-3, n);
          if (ending.compareToIgnoreCase("img") == 0 ||
              ending.compareToIgnoreCase("osc") == 0 ||
              ending.compareToIgnoreCase("jpg") == 0 || 
              ending.compareToIgnoreCase("png") == 0) {
                // A matching ending is not enough: the file must also have an ImageIO reader,
                // including the readers ImageUtilities registers.
                return ImageUtilities.isReadableImage(file);
              }
        }
        return false;
      }

      public DataNode createNode(DataNode parent, File file) 
      throws ExplorationException {
        return new ImageNode(parent, file);
      }
    };
  }
  
  public ImageNode(DataNode parent, File file)
  throws ExplorationException {
    super(parent.getExplorer(), parent);
    this.file = file;

    setIcon(icon);
  }
  
  public void refresh() {
    // A node that has never been shown stays unbuilt. The rebuilt panel replaces the field, so
    // callers must call getComponent again to see it.
    if (component != null) {
      createComponent();
    }
  }
  
  /**
   * Creates the component
   */
  private void createComponent() {
    JPanel localComponent = new JPanel(new BorderLayout());
    try {
      JDtImageInfo jdtImageInfo = new JDtImageInfo(file);
      localComponent.add(jdtImageInfo);
    } catch (FileNotFoundException e) {
      LOGGER.warn(e.getMessage());
      LOGGER.debug(e.getMessage(), e);
    } catch (IOException e) {
      LOGGER.warn(e.getMessage());
      LOGGER.debug(e.getMessage(), e);
    } catch (DtFormatException e) {
      LOGGER.warn(e.getMessage());
      LOGGER.debug(e.getMessage(), e);
    }
    // Assigned even after a failure, so an empty panel is cached and not retried until refresh.
    component = localComponent;
  }
  
  
  public JComponent getComponent() {
    if (component == null) {
      createComponent();
    }
    
    return component;
  }

  
  /**
   * The GUI-based toString for JCompleteExplorer
   * @return a toString
   */
  public String toString() {
    // Only the last path element is shown in the tree, not the directory.
    return file.getName();
  }
}

/*
 * Base panel for a file chooser accessory that is bound to one JFileChooser at a time. It listens
 * for that chooser's selected-file and directory changes and leaves the reaction to the subclass's
 * propertyChange. setFileChooser must be called before getDir, which reads the stored chooser.
 */
package rentarel.ssi.core.swing.util;

import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Provide default storage and listener behavior for the FileChooserAccessory
 * interface.
 */
public abstract class AbstractFileChooserAccessory
                                          extends JPanel
                                          implements FileChooserAccessory {
  protected JFileChooser fileChooser = null;

  //-- Constructor ---------------------------------------------------------//

  /**
   * Prevent public instantiation of this class.
   */
  protected AbstractFileChooserAccessory() {
  }


  //-- FileChooserAccessory Interface --------------------------------------//

  public JComponent getComponent() {
    return this;
  }

  /**
   * Set the file chooser that is currently using this accessory.
   */
  public void setFileChooser(JFileChooser fileChooser) {
    // Unhook from the previous chooser first so it no longer sends events to this accessory.
    if (this.fileChooser != null) {
      this.fileChooser.removePropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
      this.fileChooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY,     this);
    }

    this.fileChooser = fileChooser;
    // The argument must be non-null, since it is used directly from here on.
    fileChooser.setAccessory(getComponent());
    fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
    fileChooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY,     this);
    // A synthetic directory-change event lets the subclass show the chooser's starting directory
    // at once, before the user navigates.
    propertyChange(new PropertyChangeEvent(this, JFileChooser.DIRECTORY_CHANGED_PROPERTY,
        null, fileChooser.getCurrentDirectory()));
  }

  protected File getDir(PropertyChangeEvent e) {
    File dir = this.fileChooser.getCurrentDirectory();
    // For selection events the selected file is used instead, and it may be a plain file or null,
    // so subclasses must handle both.
    if (e.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))
      dir = fileChooser.getSelectedFile();

    return dir;
  }


}

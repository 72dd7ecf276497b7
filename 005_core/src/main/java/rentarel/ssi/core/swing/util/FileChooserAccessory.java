package rentarel.ssi.core.swing.util;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * The FileChooserAccessory is an interface that any JComponents which are intended
 * to be used as accessory components for a JFileChooser should implement.
 * Accessories are classes whose sole function it is to provide a user interface which
 * is specific to an individual selected file (such as a preview, thumbnail, or a
 * list of files contained in the selected directory.
 */
public interface FileChooserAccessory extends PropertyChangeListener {
  /**
   * This is the component the chooser shows as its accessory. AbstractFileChooserAccessory returns
   * itself.
   */
  public JComponent getComponent();

  /**
   * An accessory should remove it's dependance on a given FileChooser when
   * it is no longer being used, and should assign itself a new FileChooser when
   * it is being added to be used.
   */
  public void setFileChooser(JFileChooser fc);
}

package rentarel.ssi.core.swing.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Default implementation of a FileChooserAccessory -- lists all files in a given
 * chosen directory
 */
public class DefaultFileChooserAccessory extends AbstractFileChooserAccessory {
  protected final JList list = new JList();

  //-- Constructor ---------------------------------------------------------//

  /**
   * Creates a default file chooser accessory, displaying a list of files in a dir.
   */
  public DefaultFileChooserAccessory() {
    // The list is display only, so it is disabled to keep the user from selecting in it.
    this.list.setEnabled(false);
    JScrollPane scroller = new JScrollPane(this.list);
    scroller.setPreferredSize(new Dimension(200, 50));

    JPanel container = new JPanel(new BorderLayout());
    container.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    container.add(new JLabel(getLabelText()), BorderLayout.NORTH);
    container.add(scroller);

    setLayout(new GridLayout(1, 1));
    add(container);
  }

  /**
   * Subclasses may override this to change the heading above the list.
   */
  protected String getLabelText() {
    return "Files:";
  }


  //-- Property Change Listener --------------------------------------------//

  public void propertyChange(PropertyChangeEvent e) {
    File dir = getDir(e);
    // On a null dir the previous list stays shown.
    if (dir != null) {
      // Display a list of files within that directory
      DefaultListModel model = new DefaultListModel();
      File flist[] = dir.listFiles();

      // listFiles returns null when dir is not a directory or cannot be read, as with a selected
      // plain file. That case shows an empty list.
      if (flist != null) {
        for (int i = 0; i < flist.length; i++)
          model.add(model.getSize(), flist[i].getName());
      }

      this.list.setModel(model);
    }
  }

}

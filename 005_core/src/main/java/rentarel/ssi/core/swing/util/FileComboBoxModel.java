package rentarel.ssi.core.swing.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A FileComboBoxModel is used to create a ComboBox that can be used to
 * select a file from within a specified directory.
 */
public class FileComboBoxModel extends AbstractListModel implements ComboBoxModel {

  //-- Members -------------------------------------------------------------//

  /** Directory whose contents we wish to display */
  private File dir;

  /** Filter to restrict entries */
  private FileFilter filter = null;

  /** Current file */
  private String selectedFile = null;

  /** List of current file (subset of dir contents list) */
  private File files[];


  //-- Constructors --------------------------------------------------------//

  public FileComboBoxModel() {
    this((File) null, (FileFilter) null);
  }

  public FileComboBoxModel(File dir) {
    this(dir, (FileFilter) null);
  }

  public FileComboBoxModel(FileFilter filter) {
    this((File) null, filter);
  }

  public FileComboBoxModel(File dir, FileFilter filter) {
    // A null dir means the current working directory.
    if (dir == null)
      dir = new File(".");   // Set the initial dir

    this.dir    = dir;
    this.filter = filter;
    refresh();
  }


  //-- Directory Methods ---------------------------------------------------//

  public File getDirectory() {
    return dir;
  }

  public void setDirectory(File dir) {
    // A null argument is stored and then makes refresh throw on dir.listFiles.
    if (this.dir.equals(dir) == false) {
      this.dir = dir;
      refresh();
    }
  }

  //-- Filter Methods -------------------------------------------------------//

  public FileFilter getFilter() {
    return filter;
  }

  public void setFilter(FileFilter filter) {
    // Objects.equals lets null filters compare without a null check. A null filter lists every
    // entry.
    if (Objects.equals(this.filter, filter) == false) {
      this.filter = filter;
      refresh();
    }
  }


  //-- ListModel -----------------------------------------------------------//

  public int getSize() {
    return files.length;
  }

  public Object getElementAt(int index) {
    // Elements are bare file names, not paths, so they only make sense together with getDirectory.
    return files[index].getName();
  }


  //-- SingleSelectionModel ------------------------------------------------//

  public Object getSelectedItem() {
    return selectedFile;
  }

  public void setSelectedItem(Object file) {
    // The selection is kept as a string and need not match any listed entry.
    selectedFile = ((file == null) ? null : file.toString()); 
    // The -1, -1 range is what JComboBox takes as a selection change.
    fireContentsChanged(this, -1, -1);
  }


  //-- Refresh Methods -----------------------------------------------------//

  public void refresh() {
    // Get a new directory list
    files = dir.listFiles(filter);

    // Error checking
    if (files == null)
      files = new File[0];

    // Ensure that any combo boxes using this model will be informed of a change
    fireContentsChanged(this, -1, -1);
  }


  //-- Create JComboBox ----------------------------------------------------//

  public JComboBox createComboBox() {
    final JComboBox c = new JComboBox(FileComboBoxModel.this);
    // This marks the combo box for use as a table cell editor.
    c.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
    c.putClientProperty("JComboBox.lightweightKeyboardNavigation", "Heavyweight");
    c.addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuCanceled(PopupMenuEvent e) { }
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // The directory is re-read each time the popup opens, so files created since the last
        // refresh appear.
        refresh();
        c.setMaximumRowCount(c.getMaximumRowCount());
      }
    });

    return c;
  }


}

/*
 * Keeps two directories for the application and publishes changes to them as property change
 * events filtered by property name. The user directory is stored in Preferences and defaults from
 * system properties. The working directory lives in a history combo model backed by the same
 * preferences node. A "-wd" command-line option can set the working directory during load.
 * visualize builds a toolbar tool and two File menu items once, and actionPerformed routes their
 * events. Relative working paths always resolve against the current user directory.
 */
package rentarel.ssi.core;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.SwingPropertyChangeSupport;

import rentarel.ssi.core.swing.HistoryComboBoxModel;
import rentarel.ssi.core.swing.JPathTextField;
import rentarel.ssi.core.util.CommandLine;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;

public class WorkingDirectoryModule extends Module implements Visual, ActionListener {
  private static final Object lock = new Object();
  
  public static final String USER_DIRECTORY = "userDirectory";
  public static final String WORKING_DIRECTORY = "workingDirectory";
  
  private static final String NAME = "working-dir";
  
  private static WorkingDirectoryModule INSTANCE = null;
  
  /**
   * Returns the shared instance, creating it if none exists yet.
   * 
   * @return the singleton instance of this class
   */
  public static WorkingDirectoryModule getInstance() {
    // The constructor stores itself in INSTANCE as a side effect, so the bare new is enough. Each
    // later construction replaces the shared instance.
    if (INSTANCE == null)
      new WorkingDirectoryModule();
    return INSTANCE;
  }

  private final SwingPropertyChangeSupport pcs = new SwingPropertyChangeSupport(this);
  private final Preferences prefs = Preferences.userNodeForPackage(WorkingDirectoryModule.class).node("WorkingDirectoryModule");
  private File userDir = new File(System.getProperty("user.home")).getAbsoluteFile();
  private final JMenuItem userDirMI = new JMenuItem("Change User Directory...");
  private final JMenuItem workingDirMI = new JMenuItem("Change Working Directory...");
  private final HistoryComboBoxModel workingDir = new HistoryComboBoxModel(prefs);
  private JComboBox workingDirCombo = null;
  private final JButton workingDirButton = new JButton("Browse...");
  private JFileChooser fileChooser = null;
  private Frame parentFrame = null;
  
  /**
   * Creates the module and registers it as the instance returned by {@link #getInstance()}.
   */
  public WorkingDirectoryModule() {
    super(NAME);
    INSTANCE = this;
    
    // Retrieve and reset user home directory
    String tmp = prefs.get(USER_DIRECTORY, null);
    // Fallback order is the stored preference, then the user.home property, then user.dir. The
    // field initialiser's value is always overwritten here.
    if (tmp == null)
      tmp = System.getProperty("user.home");
    if (tmp == null)
      tmp = System.getProperty("user.dir");
    userDir = new File(tmp).getAbsoluteFile();
    
    // Make sure that the working directory is not null
    Object tmp2 = workingDir.getSelectedItem();
    // An empty history, or a blank selected entry, is replaced by the user directory, so
    // getWorkingDirectory does not return null right after construction.
    if (tmp2 == null || tmp2.toString().length() == 0)
      workingDir.replaceSelectedItem(userDir.getAbsolutePath());
  }

  public void load(ModuleContext context) {
    super.load(context);
    // "-wd" takes one argument. A relative value is resolved against the user directory already
    // read from preferences in the constructor. A parse failure aborts loading as a
    // ModuleLoadException.
    CommandLineOptions options = new CommandLineOptions();
    options.addOption("-wd", "directory", "Working directory");
    try {
      CommandLine commandLine = options.parse(context.getCommandLine());
      if (commandLine.isSwitched("-wd")) {
        String n = commandLine.getString("-wd", 0);
        if (n != null) setWorkingDir(n);
      }
    } catch (CommandLineException e) {
      throw new ModuleLoadException(getClass(), e);
    }
  }

  public void visualize(Visualization visualization) {
    // The null combo marks "not yet built"; repeated calls return without adding duplicate
    // listeners, menu items or tools.
    if (workingDirCombo == null) {
      // Hold onto the parent Frame
      parentFrame = visualization.getParentFrame();
      // Build
      userDirMI.addActionListener(this);
      workingDirMI.addActionListener(this);
      workingDirButton.addActionListener(this);
      workingDirButton.setMargin(new Insets(0,5,0,5));
      workingDirCombo = new JComboBox(workingDir);
      workingDirCombo.setEditable(true);
      workingDirCombo.addActionListener(this);
      JPanel tool = new JPanel(new BorderLayout(5,5));
      tool.add(new JLabel("Working Directory"), BorderLayout.WEST);
      tool.add(workingDirCombo);
      tool.add(workingDirButton, BorderLayout.EAST);
      
      // Add the menu item to the File menu
      visualization.add(workingDirMI, "/File.workdir");
      // Both items share the same menu path, so they appear together in one group.
      visualization.add(userDirMI, "/File.workdir");
      // Add the tool to the default tool bar, near the end
      visualization.addTool(tool, new Integer(9000));
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == userDirMI) {
      // Find out the new user directory
      JPanel panel = new JPanel(new BorderLayout(5, 5));
      panel.add(new JLabel("<html>The user directory is the default location where data, logs, etc.<br>are stored.  It also serves as the default working directory.<br><br>Please specify the user directory:"));
      JPathTextField pth = new JPathTextField(1);
      pth.setPath(userDir);
      panel.add(pth, BorderLayout.SOUTH);
      // OK passes the typed path through setUserDirectory's checks. Any rejection, such as a
      // relative path or a non-directory, is reported in an error dialog and leaves the user
      // directory unchanged.
      if (JOptionPane.showConfirmDialog(parentFrame, panel, "Change User Directory", JOptionPane.OK_CANCEL_OPTION) ==
          JOptionPane.OK_OPTION) {
        // Set the new user directory
        try {
          setUserDirectory(pth.getPath());
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, "The user directory could not be changed ("+
            ex.getMessage()+").", "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
      
    } else if (e.getSource() == workingDirCombo) {
      // Handles both picking a history entry and typing into the editable combo; setWorkingDir
      // makes relative text absolute and notifies listeners.
      setWorkingDir(workingDir.getSelectedItem().toString());
      
    } else if (e.getSource() == workingDirButton || e.getSource() == workingDirMI) {
      // The chooser is built lazily on first use and then reused, but it is reopened at the
      // current working directory each time.
      if (fileChooser == null) {
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      }
      fileChooser.setCurrentDirectory(getWorkingDirectory());
      if (fileChooser.showOpenDialog(parentFrame) == JFileChooser.APPROVE_OPTION) {
        // Set the new working directory
        try {
          // The choice only updates the combo model's selection here; turning it into a
          // working-directory change and notification goes through the model and combo.
          workingDir.setSelectedItem(fileChooser.getSelectedFile().getAbsoluteFile().toString());
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(parentFrame, "The working directory could not be changed ("+
            ex.getMessage()+").", "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }
  
  private void setWorkingDir(String fn) {
    // Fix up the new working directory
    File newWorkingDir = new File(fn);
    // Example: "data" with the user directory /home/u becomes /home/u/data; absolute input is kept
    // as given.
    if (!newWorkingDir.isAbsolute())
      newWorkingDir = new File(userDir, fn);
    // Set the working directory: will replace any previous similar entry
    workingDir.replaceSelectedItem(newWorkingDir.getAbsolutePath());
    // Inform listeners of the change
    pcs.firePropertyChange(WORKING_DIRECTORY, null, null);
  }
  
  public File getUserDirectory() {
    return userDir;
  }
  
  /**
   * Rejects null, non-directories and relative paths, in that order, before persisting. The event
   * carries the old and new File, so setting an equal directory fires nothing. The working
   * directory is not touched; entries already stored are absolute and keep pointing where they
   * did.
   */
  public void setUserDirectory(File dir) {
    if (dir == null)
      throw new NullPointerException("dir cannot be null");
    if (!dir.isDirectory())
      throw new IllegalArgumentException('\"'+dir.toString()+"\" is not a directory");
    if (!dir.isAbsolute())
      throw new IllegalArgumentException('\"'+dir.toString()+"\" must be an absolute path");
    File old = userDir;
    userDir = dir.getAbsoluteFile();
    prefs.put(USER_DIRECTORY, userDir.getPath());
    pcs.firePropertyChange(USER_DIRECTORY, old, userDir);
  }
  
  public File getWorkingDirectory() {
    // Returns null only when the model has no selection; otherwise the selected entry's text is
    // wrapped as a File without checking that it exists.
    Object tmp = workingDir.getSelectedItem();
    if (tmp == null)
      return null;
    return new File(tmp.toString());
  }
  
  public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(property, listener);
  }
  
  public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(property, listener);
  }

}

/*
 * Wizard screen that chooses a configuration file, either the default or a user-supplied path. The
 * two radio buttons switch the text field and browse button on and off. Every edit or toggle
 * re-runs the validation that fills the warning support with errors. getSelectedFile turns the
 * current choice into a File. setContext must be called before the default choice can be resolved,
 * because the plugin directory comes from the context. The static getDefault helper searches a
 * fixed order of directories for a named file.
 */
package rentarel.ssi.instrument.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ConfigurationContext;
import rentarel.ssi.core.swing.JValidatingWizardScreen;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;

/**
 * Allows the user to choose a configuration file.
 */
public class ConfigImportScreen extends JValidatingWizardScreen {

  private final String filename;

  private Pattern pattern;

  private final JRadioButton useDefaultRadio;

  private final JRadioButton importRadio;

  private final JTextField importField;

  private final JButton browse;

  private final JLabel existingLabel = new JLabel("Existing file:");

  // accepts files named like the configuration file or matching the pattern
  private final FileFilter fileFilter = new FileFilter() {
    // Rejects directories, accepts the exact configuration file name, and otherwise defers to the
    // pattern; with no pattern, only the exact name passes.
    public boolean accept(File f) {
      if (f.isDirectory()) {
        return false;
      }
      if (f.getName().equals(filename)) {
        return true;
      }
      if (pattern != null) {
        return pattern.matcher(f.getName()).matches();
      }
      return false;
    }
  };

  /**
   * Searches override, then the config.dir system property directory, then the context's plugin
   * directory, returning the first existing file. For example, a file present in both config.dir
   * and the plugin directory resolves to config.dir. Returns null when none holds the file.
   */
  public static File getDefault(String name, File override,
      ConfigurationContext context) {
    if ((override != null) && (new File(override, name).exists())) {
      return new File(override, name);
    }
    File configDirectory = new File(System
        .getProperty("config.dir"));
    if (new File(configDirectory, name).exists()) {
      return new File(configDirectory, name);
    }
    File pluginDir = context.getPluginDirectory();
    if (new File(pluginDir, name).exists()) {
      return new File(pluginDir, name);
    }
    return null;
  }

  public ConfigImportScreen(String filename) {
    this.filename = filename;

    // enabled only if the importRadio is selected
    importField = new JTextField();
    // Any insertion, removal or attribute change re-runs textChanged, so error state tracks the
    // typed path immediately.
    importField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        textChanged();
      }

      public void removeUpdate(DocumentEvent e) {
        textChanged();
      }

      public void changedUpdate(DocumentEvent e) {
        textChanged();
      }
    });

    browse = new JButton("Browse...");
    browse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browse();
      }
    });

    // if not present, then this will not be enabled
    useDefaultRadio = new JRadioButton("Use default configuration file");
    importRadio = new JRadioButton("Import");

    useDefaultRadio.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changed();
      }
    });
    importRadio.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changed();
      }
    });

    ButtonGroup group = new ButtonGroup();
    group.add(useDefaultRadio);
    group.add(importRadio);

    // Selecting the default first and calling changed leaves the import controls disabled and the
    // warnings cleared until setContext runs.
    useDefaultRadio.setSelected(true);
    changed();

    // Columns are an edge, a 20-pixel indent, the label, a filling field and the button, separated
    // by 5-pixel gaps. The radios span columns 1 to 7, and the label, field and button share row
    // 5.
    double[][] size = {
        { 0.0, 20.0, 0.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 5.0, TableLayout.PREFERRED, 0.0 },
        { 0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 0.0 } };
    setLayout(new TableLayout(size));

    add(useDefaultRadio, "1 1 7 1");
    add(importRadio, "1 3 7 3");
    add(existingLabel, "3 5 l c");
    add(importField, "5 5 f c");
    add(browse, "7 5 c c");
  }

  public boolean configExists() {
    File configDirectory = new File(System
        .getProperty("config.dir"));
    return new File(configDirectory, filename).exists();
  }

  /**
   * 
   * @param pattern a file name pattern
   */
  public void setPattern(Pattern pattern) {
    // Also consulted by the browse dialog's filter; null restricts matches to the exact file name.
    this.pattern = pattern;
  }

  private void browse() {
    JFileChooser chooser = new JFileChooser();
    chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

      // allow all directories
      // determine file pass/pattern
      public boolean accept(File f) {
        // Directories must pass so the user can navigate into them.
        if (f.isDirectory()) {
          return true;
        }
        if ((pattern != null) && pattern.matcher(f.getName()).matches()) {
          return true;
        }
        return (f.getName().equals(filename)) ? true : false;
      }

      // names the configuration file being chosen
      public String getDescription() {
        return filename;
      }
    });
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(false);
    // Starts in the folder of the path currently typed; an empty or parentless path yields null
    // and the chooser's default directory.
    chooser.setCurrentDirectory(new File(importField.getText()).getParentFile());
    int option = chooser.showOpenDialog(SwingUtilities.windowForComponent(this));
    if (option == JFileChooser.APPROVE_OPTION) {
      File f = chooser.getSelectedFile();
      try {
        // The canonical form resolves relative parts and links before the path is written into the
        // field, which re-triggers validation.
        f = f.getCanonicalFile();
        importField.setText(f.getAbsolutePath());
      } catch (IOException iox) {
        Logger.getLogger(ConfigImportScreen.class).warn(
            "Failed to add " + f + " to config list", iox);
      }
    }
    return;
  }

  public String getTitle() {
    return "Configuration File";
  }

  public boolean isFillHorizontal() {
    return true;
  }

  public boolean isFillVertical() {
    return true;
  }

  public void activated() {
    super.activated();

  }

  public void setContext(Object context) {
    super.setContext(context);

    // The context must be a ConfigurationContext, or this cast throws.
    ConfigurationContext config = (ConfigurationContext) context;
    File pluginDirectory = config.getPluginDirectory();
    File defaultFile = new File(pluginDirectory, filename);
    // Prefills the import field with the plugin default, so switching to import starts from that
    // path.
    importField.setText(defaultFile.getAbsolutePath());

    // if the plugins do not deliver a default, the screen is invalid
    // and the use of the default is automatically invalid
    // this must be after setting the importField
    if (useDefaultRadio.isSelected()) {
      // With the default selected, this resolves to config.dir first, then the plugin directory.
      // The default is disabled only when neither file exists.
      if (!getSelectedFile().exists()) {
        useDefaultRadio.setEnabled(false);
        importRadio.setSelected(true);
        changed();
      }
    }

  }

  // enables the import components only when importing
  private void changed() {
    boolean state = importRadio.isSelected();
    importField.setEnabled(state);
    browse.setEnabled(state);
    existingLabel.setEnabled(state);
    textChanged();
    // Once the default is disabled, a missing import file gets a message pointing to the browse
    // button instead of the generic "doesn't exist" error.
    if (!useDefaultRadio.isEnabled() && ws.hasErrors()) {
    ws.removeAll();
    ws
        .putError(importField,
            "There is no valid default.  Click the \"browse\" button to find one");
    }
  }

  private void textChanged() {
    // Errors are rebuilt from scratch, so selecting the default clears any earlier import error.
    ws.removeAll();
    if (importRadio.isSelected()) {
      // accept all files unless they don't exist
      if (new File(importField.getText()).exists()) {
        return;
      }
      ws.putError(importField, new File(importField.getText()).getName()
          + " doesn't exist");
    }
  }

  protected void finish() {
    // nothing to do
  }

  public File getSelectedFile() {
    if (useDefaultRadio.isSelected()) {
      if (configExists()) {

        File configDirectory = new File(System
            .getProperty("config.dir"));
        return new File(configDirectory, filename);
      }
      File pluginDirectory = ((ConfigurationContext) getContext())
          .getPluginDirectory();
      return new File(pluginDirectory, filename).getAbsoluteFile();
    }
    // With import selected, the field text is returned as typed, even if that file does not exist.
    return new File(importField.getText());
  }

  // delegates to JValidatingWizardScreen for feedback
  private final WarningSupport ws = new WarningSupport();

  /**
   * ws is a field initializer, so it is already set when the constructor body calls changed.
   */
  protected WarningSupport getWarningSupport() {
    return ws;
  }

}

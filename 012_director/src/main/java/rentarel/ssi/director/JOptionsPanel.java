/*
 * Provides the "Director" options page for the default job and recipe directories, kept under the
 * profile's common/directories preference node. restore loads both text fields and falls back to
 * "jobs" and "recipes". save checks the job path and then writes both keys. Each "..." button
 * opens a directory chooser that starts at the field's current text and copies the chosen path
 * back. Edits are only stored when save runs.
 */
package rentarel.ssi.director;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.core.swing.TableLayout;

public class JOptionsPanel extends JPanel implements OptionSet, ActionListener {
  /**
   * Both paths are stored under the keys jobDir and recipeDir in this node.
   */
  private final Preferences prefs = PrefProfile.root().node("common/directories");
  private final Frame parentFrame;

  private final JTextField jobDir = new JTextField(20);
  private final JTextField recipeDir = new JTextField(20);
  private final JButton browseJobDir = new JButton("...");
  private final JButton browseRecipeDir = new JButton("...");

  public JOptionsPanel(Frame parentFrame) {
    super(new BorderLayout());
    this.parentFrame = parentFrame;

    // Zero margins keep the "..." buttons close to the height of the text fields.
    browseJobDir.setMargin(new Insets(0, 0, 0, 0));
    browseJobDir.addActionListener(this);
    browseRecipeDir.setMargin(new Insets(0, 0, 0, 0));
    browseRecipeDir.addActionListener(this);

    // The columns are label, 5-pixel gap, a stretching field, 5-pixel gap, then button. The rows
    // are two preferred rows with a 5-pixel gap. So "2 0" puts the job field in the stretching
    // column of the first row.
    JPanel directories =
        new JPanel(new TableLayout(new double[][] { {TableLayout.PREFERRED, 5, TableLayout.FILL, 5,
            TableLayout.PREFERRED}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED}}));
    directories.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Default Directories"),
        BorderFactory.createEmptyBorder(0, 5, 5, 5)));
    directories.add(new JLabel("Job Path:"), "0 0");
    directories.add(jobDir, "2 0");
    directories.add(browseJobDir, "4 0");
    directories.add(new JLabel("Recipe Path:"), "0 2");
    directories.add(recipeDir, "2 2");
    directories.add(browseRecipeDir, "4 2");

    add(directories, BorderLayout.NORTH);
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    // Adds 100 pixels to the computed width so the path fields have room beyond their 20-column
    // default.
    size.width += 100;
    return size;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == browseJobDir) {
      String dir = browseDirs(jobDir.getText());
      // A null result means the chooser was cancelled, so the field keeps its text.
      if (dir != null)
        jobDir.setText(dir);
    } else if (evt.getSource() == browseRecipeDir) {
      String dir = browseDirs(recipeDir.getText());
      if (dir != null)
        recipeDir.setText(dir);
    }
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public String getName() {
    return "Director";
  }

  @Override
  public void save() throws Exception {
    // Only the job path is checked, and only when it already exists. A path that does not exist
    // yet passes. An existing read-only path throws before either key is written.
    File file = new File(jobDir.getText());
    if (file.exists() && !file.canWrite())
      throw new Exception("Job path \"" + file.toString() + "\" cannot be written.");

    prefs.put("jobDir", jobDir.getText());
    prefs.put("recipeDir", recipeDir.getText());
  }

  @Override
  public void restore() {
    // The second argument is the default used when the key has never been saved.
    jobDir.setText(prefs.get("jobDir", "jobs"));
    recipeDir.setText(prefs.get("recipeDir", "recipes"));

  }

  private String browseDirs(String path) {
    JFileChooser fileChooser = new JFileChooser(path);
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // The dialog is parented to the panel's top-level window, not to the stored parent frame.
    if (fileChooser.showOpenDialog(getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION)
      return fileChooser.getSelectedFile().getPath();
    return null;
  }
}

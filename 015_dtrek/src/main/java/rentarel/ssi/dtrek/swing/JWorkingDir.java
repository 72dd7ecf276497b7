package rentarel.ssi.dtrek.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.MutableDirectory;

/**
* A Working Directory selector with a button to create a directory if user wants 
* to.
*/
public class JWorkingDir extends JValidatingPanel {

  private static final URL iconURL = JWorkingDir.class.getResource("/images/DirCreate16.gif");
  /**
   * Default label colour, restored after the red error colour.
   */
  private static final Color LABEL_FOREGROUND = new JLabel().getForeground();

  /**
   * Compared by identity, so only this object puts the label on top. Any other value, including
   * null, puts it beside the box.
   */
  public static final Object LABEL_ON_TOP = new Object();

  protected final MutableDirectory workingDir;
  protected final JTextField dir;
  private final JButton create;
  private final JLabel label;
  private final JPanel browsePlaceholder, createPlaceholder;
  private String labelText = "Working directory:";
  private boolean showError = true;
  private boolean modelChanged = false;

  /**
  * Constructs a new working directory selector.
  */
  public JWorkingDir (MutableDirectory workingDir) {
    this(workingDir, null);
  }

  /**
  * Constructs a new working directory selector.
  * @param onTop if <code>LABEL_ON_TOP</code> is passed, then the label will be 
  *  on a line above the text box, something like: 
  *  +-----------------------------------+
  *  | Image directory:                  |
  *  | +-------------------------------+ |
  *  | |                               | |
  *  | +-------------------------------+ |
  *  +-----------------------------------+
  * @see #LABEL_ON_TOP
  */
  public JWorkingDir (MutableDirectory workingDir, Object onTop) {
    this.workingDir = workingDir;
    dir = new JTextField(workingDir.get().getAbsolutePath());
    dir.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate (DocumentEvent e) {
        textChanged();
      }
      public void insertUpdate (DocumentEvent e) {
        textChanged();
      }
      public void removeUpdate (DocumentEvent e) {
        textChanged();
      }
    });
    JButton browse = new JButton("...");
    browse.setToolTipText("Browse");
    browse.setPreferredSize(new Dimension(25, 25));
    browse.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        browse();
      }
    });

    if (!workingDir.get().exists()) {
      warningSupport.putError(dir, dir+" doesn't exist");
    }

    // The create button and label must exist before textChanged runs, because it updates both.
    ImageIcon img = new ImageIcon(iconURL);
    create = new JButton(img);
    create.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        create();
      }
    });

    label = new JLabel();
    textChanged();

    browsePlaceholder = new JPanel(new GridLayout(1, 1));
    browsePlaceholder.add(browse);
    createPlaceholder = new JPanel(new GridLayout(1, 1));
    createPlaceholder.add(create);
    // Both layouts use the same placeholders, so setBrowse and setCreate work in either one.
    if (onTop == LABEL_ON_TOP) {
      double b = 5, p = TableLayout.PREFERRED, f = TableLayout.FILL;
      setLayout(new TableLayout(new double[][]{{b, f, b, p, b, 25, b}, {b, p, b, p, b}}));
      add(label, "1 1 l c");
      add(dir, "1 3 f c");
      add(browsePlaceholder, "3 3 c c");
      add(createPlaceholder, "5 3 c c");
    }
    else {
      double b = 5, p = TableLayout.PREFERRED, f = TableLayout.FILL;
      setLayout(new TableLayout(new double[][]{{b, p, b, f, b, p, b, 25, b}, {b, p, b}}));
      add(label, "1 1 l c");
      add(dir, "3 1 f c");
      add(browsePlaceholder, "5 1 c c");
      add(createPlaceholder, "7 1 c c");
    }
    workingDir.addChangeListener(new ChangeListener(){
      public void stateChanged (ChangeEvent e) {
        modelChanged();
      }
    });
  }

  public WarningSupport getWarningSupport () {
    return warningSupport;
  }

  /**
  * Set the component which sits to the right of the working directory text box.
  * It's usually a button labelled browse which pops up some kind of file 
  * chooser.
  */
  public void setBrowse (JComponent c) {
    browsePlaceholder.removeAll();
    browsePlaceholder.add(c);
  }

  /**
  * Set the component which sits to the right of the browse component.
  */
  public void setCreate (JComponent c) {
    createPlaceholder.removeAll();
    createPlaceholder.add(c);
  }

  /**
  * Sets the label which comes out when everything is hunky dory.
  */
  public void setLabel (String label) {
    labelText = label;
    textChanged();
  }

  /**
  * Resets the text box to the directory held by the model.
  */
  public void reset () {
    // Rewrites the text from the model, which keeps the last directory that existed.
    modelChanged();
  }

  /**
  * Called when the user presses the browse button.
  */
  public void browse () {
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // The chooser opens at the typed directory if it exists, otherwise at the model's directory.
    File d = new File(dir.getText());
    if (d.exists()) {
      fc.setCurrentDirectory(d);
    }
    else {
      fc.setCurrentDirectory(workingDir.get());
    }
    int button = fc.showOpenDialog(SwingUtilities.windowForComponent(this));
    if (button == JFileChooser.APPROVE_OPTION) {
      File choice = fc.getSelectedFile();
      // Setting the text runs textChanged, which updates the model if the directory exists.
      dir.setText(choice.getAbsolutePath());
    }
  }

  /**
  * Whether an error should be shown in the title label should a non-existent 
  * directory be picked.
  */
  public void setShowError (boolean show) {
    showError = show;
    // textChanged does not reset the label while the directory is missing, so it is reset here
    // when errors are hidden.
    if (!show) {
      label.setText(labelText);
      label.setForeground(LABEL_FOREGROUND);
    }
    textChanged();
  }

  private void textChanged () {
    // Stops modelChanged from rewriting the text while this document event is still being handled;
    // Swing does not allow a document to be changed from its own listener.
    modelChanged = true;
    File d = new File(dir.getText());
    warningSupport.remove(dir);
    // Creating is offered only for a path that does not exist.
    create.setEnabled(!d.exists());
    if (!d.exists()) {
      // The warning is recorded even when showError is false; only the label is affected by that
      // flag.
      warningSupport.putError(dir, dir.getText()+" doesn't exist");
      create.setToolTipText("Create "+dir.getText());
      if (showError) {
        label.setText(dir.getText()+" doesn't exist");
        label.setForeground(Color.RED.darker());
      }
    }
    else {
      create.setToolTipText("Create directory");
      label.setText(labelText);
      label.setForeground(LABEL_FOREGROUND);
      // The model only ever receives a directory that exists; a missing path leaves the previous
      // one in place.
      workingDir.set(d);
    }
    label.setToolTipText(label.getText());
    modelChanged = false;
  }

  private void modelChanged () {
    // Ignores model changes that textChanged made itself.
    if (!modelChanged) {
      dir.setText(workingDir.get().getAbsolutePath());
    }
  }

  private void create () {
    // mkdirs also creates missing parent directories.
    boolean ok = new File(dir.getText()).mkdirs();
    if (!ok) {
      JOptionPane.showMessageDialog(this, "Failed to create "+dir.getText());
    }
    else {
      // Creating a directory changes no text, so the state is checked again by hand.
      textChanged();
    }
  }
}

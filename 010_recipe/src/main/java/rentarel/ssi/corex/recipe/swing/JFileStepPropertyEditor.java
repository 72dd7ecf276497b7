package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.StepPropertySupport;

/**
 * Path field with a browse button for a file step property. A path without variables is written
 * to the step as it is typed; a path holding variables, such as ${dir}/out.txt, becomes the
 * override when the field loses focus.
 */
class JFileStepPropertyEditor extends JPanel {

  private final StepPropertySupport support;
  private final JTextField text = new JTextField();
  private final JButton browse = new JButton("...");

  public JFileStepPropertyEditor(final StepPropertySupport support,
          Object initialValue, WarningSupport warnings) {
    super(new BorderLayout(2, 0));
    this.support = support;
    if (support.isOverridden()) {
      text.setText(support.getOverrideVariableName());
    } else {
      try {
        final Object o = support.readFromStep();
        text.setText(o != null ? o.toString() : "");
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage(), ex);
      }
    }
    text.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(final DocumentEvent e) {
        changed();
      }

      public void insertUpdate(final DocumentEvent e) {
        changed();
      }

      public void removeUpdate(final DocumentEvent e) {
        changed();
      }
    });
    text.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        focus();
      }
    });
    browse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browse();
      }
    });
    add(text);
    add(browse, BorderLayout.EAST);
  }

  /**
   * Swing does not pass the enabled state on to children, so it is forwarded here.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    text.setEnabled(enabled);
    browse.setEnabled(enabled);
  }

  private void browse() {
    final JFileChooser chooser = new JFileChooser();
    final File current = new File(text.getText());
    chooser.setCurrentDirectory(current.isDirectory() ? current : current.getAbsoluteFile().getParentFile());
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      text.setText(chooser.getSelectedFile().getPath());
      focus();
    }
  }

  /**
   * When focus is lost, a path with variables is written as the override; any other text removes
   * the override, since changed has already written the file.
   */
  private void focus() {
    final String val = text.getText();
    if (StepPropertySupport.containsVariables(val)) {
      try {
        support.write(val);
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    } else {
      support.removeOverride();
    }
  }

  /**
   * Paths without variables go to the step on every edit. Paths with variables are written only
   * when focus is lost.
   */
  private void changed() {
    final String val = text.getText();
    if (!StepPropertySupport.containsVariables(val)) {
      try {
        support.writeToStep(new File(val));
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage(), ex);
      }
    }
  }
}

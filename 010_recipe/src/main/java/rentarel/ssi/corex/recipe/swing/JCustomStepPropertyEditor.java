package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyVetoException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.StepPropertySupport;

/**
 * Editor for a step property of any other type, through the property editor registered for the
 * class of its value. The registered editor's custom component is shown when it has one, else a
 * text field read and written as text. Every change of the editor's value is written to the step.
 */
class JCustomStepPropertyEditor extends JPanel {

  private final StepPropertySupport support;
  private final WarningSupport warnings;

  public JCustomStepPropertyEditor(final StepPropertySupport support,
          Object initialValue, WarningSupport warnings) {
    super(new GridLayout(1, 1));
    this.support = support;
    this.warnings = warnings;
    final Object value;
    try {
      value = support.readFromStep();
    } catch (Exception ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
    final PropertyEditor editor = value == null ? null : PropertyEditorManager.findEditor(value.getClass());
    if (editor == null) {
      // Without an editor the value is only shown.
      add(new JLabel(String.valueOf(value)));
      return;
    }
    editor.setValue(value);
    editor.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        changed(editor.getValue());
      }
    });
    if (editor.supportsCustomEditor()) {
      add(editor.getCustomEditor());
    } else {
      final JTextField text = new JTextField(editor.getAsText());
      text.getDocument().addDocumentListener(new DocumentListener() {
        public void changedUpdate(DocumentEvent e) {
          setAsText(editor, text.getText());
        }

        public void insertUpdate(DocumentEvent e) {
          setAsText(editor, text.getText());
        }

        public void removeUpdate(DocumentEvent e) {
          setAsText(editor, text.getText());
        }
      });
      add(text);
    }
  }

  /**
   * Swing does not pass the enabled state on to children, so it is forwarded here.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    Component[] c = getComponents();
    for (int i = 0; i < c.length; i++) {
      c[i].setEnabled(enabled);
    }
  }

  private void setAsText(PropertyEditor editor, String text) {
    try {
      editor.setAsText(text);
    } catch (IllegalArgumentException ex) {
      error(support.getPropertyDisplayName() + ": " + ex.getMessage());
    }
  }

  /**
   * A vetoed or rejected value becomes an error keyed by the support, which the next accepted
   * write clears.
   */
  private void changed(Object value) {
    try {
      support.writeToStep(value);
    } catch (PropertyVetoException ex) {
      error(ex.getMessage());
    } catch (RuntimeException ex) {
      error(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
    } catch (Exception ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  private void error(String message) {
    if (warnings != null) {
      warnings.putError(support, message);
    }
  }
}

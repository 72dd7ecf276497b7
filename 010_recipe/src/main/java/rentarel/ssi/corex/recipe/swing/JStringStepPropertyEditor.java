/*
 * Edits a step property as plain text through a StepPropertySupport. On every document change,
 * text that is not a variable name is written to the step. When focus is lost, a variable name is
 * passed to write, and any other text clears the override.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.StepPropertySupport;

class JStringStepPropertyEditor extends JTextField {

  private final StepPropertySupport support;

  public JStringStepPropertyEditor(final StepPropertySupport support,
          Object initialValue, WarningSupport warnings) {
    this.support = support;
    getDocument().addDocumentListener(new DocumentListener() {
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
    addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        focus();
      }
    });
    // An overridden property shows its variable name; otherwise the field shows the step's current
    // value, with null shown as empty text.
    if (support.isOverridden()) {
      setText(support.getOverrideVariableName());
    } else {
      try {
        final Object o = support.readFromStep();
        if (o != null) {
          setText(o.toString());
        } else {
          setText("");
        }
      } catch (Exception ex) {
        // Read and write failures are rethrown unchecked, so they reach whatever triggered the
        // construction or event.
        throw new RuntimeException(ex.getMessage(), ex);
      }
    }
  }

  private void focus() {
    final String val = getText();
    // Typing a variable name never changes the step value; the name only takes effect here, when
    // the field loses focus.
    if (StepPropertySupport.isVariableName(val)) {
      try {
        support.write(val);
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    } else {
      support.removeOverride();
    }
  }

  private void changed() {
    final String val = getText();
    // While the user types, each intermediate text is written straight to the step unless it forms
    // a variable name.
    if (!StepPropertySupport.isVariableName(val)) {
      try {
        support.writeToStep(val);
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }
  }
}

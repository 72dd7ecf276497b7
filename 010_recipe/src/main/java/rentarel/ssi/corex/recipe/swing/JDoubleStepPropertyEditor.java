package rentarel.ssi.corex.recipe.swing;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyVetoException;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.StepPropertySupport;

/**
 * Text field for a double step property. Text that is a variable name is treated as an override;
 * a number is written to the step; anything else is reported as an error in the warnings.
 */
class JDoubleStepPropertyEditor extends JTextField {

  private final StepPropertySupport support;
  private final WarningSupport warnings;

  public JDoubleStepPropertyEditor(final StepPropertySupport support,
          Object initialValue, WarningSupport warnings) {
    this.support = support;
    this.warnings = warnings;
    if (support.isOverridden()) {
      setText(support.getOverrideVariableName());
    } else {
      try {
        final Object o = support.readFromStep();
        setText(o != null ? o.toString() : "");
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage(), ex);
      }
    }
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
  }

  /**
   * When focus is lost, a variable name is written as the override; any other text removes it.
   */
  private void focus() {
    final String val = getText().trim();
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

  /**
   * A number goes to the step on every edit; a vetoed or unreadable value becomes an error keyed
   * by the support, which the next accepted write clears.
   */
  private void changed() {
    final String val = getText().trim();
    if (StepPropertySupport.isVariableName(val)) {
      error(null);
      return;
    }
    try {
      support.writeToStep(valueOf(val));
    } catch (NumberFormatException ex) {
      error(support.getPropertyDisplayName() + " must be " + kind());
    } catch (PropertyVetoException ex) {
      error(ex.getMessage());
    } catch (RuntimeException ex) {
      // A setter that rejects the value fails with its own exception as the cause.
      error(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
    } catch (Exception ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  /** The number the text stands for; JIntegerStepPropertyEditor reads whole numbers. */
  Object valueOf(String val) {
    return Double.valueOf(val);
  }

  String kind() {
    return "a number";
  }

  private void error(String message) {
    if (warnings != null) {
      if (message == null) {
        warnings.remove(support);
      } else {
        warnings.putError(support, message);
      }
    }
  }
}

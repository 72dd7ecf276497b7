/*
 * Edits a Double bean property through a numeric text field, keeping the field and the stored
 * value in step in both directions. setValue pushes a value into the field, and each document edit
 * reparses the text and stores the result. The inModify flag breaks the loop in which writing the
 * field would fire document events that write the value back again.
 */
package rentarel.ssi.core.beans;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.WarningSupport;

public class DoublePropertyEditor extends PropertyEditorSupport {

  private final JDoubleField textField;
  private final WarningSupport ws;
  private boolean inModify = false;

  public DoublePropertyEditor() {
    textField = new JDoubleField();
    ws = new WarningSupport();
    textField.getDocument().addDocumentListener(
        new DocumentListener() {
          public void insertUpdate(DocumentEvent e) {
            guiChanged();
          }

          public void removeUpdate(DocumentEvent e) {
            guiChanged();
          }

          public void changedUpdate(DocumentEvent e) {
            guiChanged();
          }
        });
  }

  public boolean supportsCustomEditor() {
    return true;
  }

  public Component getCustomEditor() {
    return textField;
  }

  public void setValue(Object o) {
    if (!inModify) {
      inModify = true;
      if (o != null) {
        // Accepts any object whose toString parses as a double. Null shows as 0.0 in the field,
        // while the stored value stays null.
        textField.setValue(Double.parseDouble(o.toString()));
      } else {
        textField.setValue(0.0);
      }
      super.setValue(o);
      inModify = false;
    }
  }

  private void guiChanged() {
    if (!inModify) {
      inModify = true;
      // Clears the previous error mark before revalidating, so fixing the text removes the
      // warning.
      ws.removeAll();
      try {
        // Runs on every keystroke. Typing "1e" after "1" fails to parse: the field is marked in
        // error and the stored value stays 1.0.
        super.setValue(Double.valueOf(textField.getText()));
      } catch (NumberFormatException e) {
        ws.putError(textField, "");
      }
      inModify = false;
    }
  }

}

/*
 * Edits a String bean property as plain text, copying setValue into the field and each edit back
 * into the value. The inModify guard stops the document events raised by setValue from storing the
 * text again. The field, the flag and guiChanged are protected, so subclasses can change how text
 * becomes a value.
 */
package rentarel.ssi.core.beans;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StringPropertyEditor extends PropertyEditorSupport {

  protected final JTextField textField;
  protected boolean inModify;

  public StringPropertyEditor() {
    textField = new JTextField();
    inModify = false;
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
        textField.setText(o.toString());
      } else {
        // Null is displayed as empty text; any later edit stores "" rather than null.
        textField.setText("");
      }
      super.setValue(o);
      inModify = false;
    }
  }

  protected void guiChanged() {
    if (!inModify) {
      inModify = true;
      // Stores the raw text with no trimming or validation, once per document event.
      super.setValue(textField.getText());
      inModify = false;
    }
  }

}

/*
 * Edits a File bean property as free text, mirroring the field and the stored value in both
 * directions. The inModify flag stops the echo in which setValue writes the field and the
 * resulting document events would write the value again.
 */
package rentarel.ssi.core.beans;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.io.File;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FilePropertyEditor extends PropertyEditorSupport {

  private final JTextField textField;
  private boolean inModify;

  public FilePropertyEditor() {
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
        // A null value shows as empty text; editing afterwards stores a File, never null.
        textField.setText("");
      }
      super.setValue(o);
      inModify = false;
    }
  }

  private void guiChanged() {
    if (!inModify) {
      inModify = true;
      // Every edit produces a File with no existence or validity check; clearing the field stores
      // a File with an empty path.
      super.setValue(new File(textField.getText()));
      inModify = false;
    }
  }
  
}

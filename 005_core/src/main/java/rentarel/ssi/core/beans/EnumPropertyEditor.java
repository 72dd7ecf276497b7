/*
 * Subclasses supply the allowed values through getValues, and a combo box edits the property by
 * picking among them. The combo is filled lazily the first time the editor component is requested.
 * Selection changes and setValue update each other only when the values differ, so they do not
 * loop.
 */
package rentarel.ssi.core.beans;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JComboBox;

public abstract class EnumPropertyEditor extends PropertyEditorSupport {
  
  private final JComboBox combo;
  private boolean initialized = false;
  
  public EnumPropertyEditor() {
    combo = new JComboBox();
    combo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changed();
      }
    });
  }
  
  public Component getCustomEditor() {
    if (!initialized) {
      Object[] values = getValues();
      for (int i = 0; i < values.length; ++i)
        combo.addItem(values[i]);
      // Set before syncing the selection. While items were being added, the combo auto-selects the
      // first one and fires action events; changed() ignores those, so the current value is not
      // overwritten with the first item.
      initialized = true;
      combo.setSelectedItem(getValue());
    }
    return combo;
  }
  
  protected abstract Object[] getValues();
  
  public boolean supportsCustomEditor() {
    return true;
  }
  
  public void setValue(Object o) {
    super.setValue(o);
    // Reselects only on a real difference, avoiding a redundant action event back into changed().
    if (o == null || !o.equals(combo.getSelectedItem()))
      combo.setSelectedItem(o);
  }
  
  private void changed() {
    Object value = combo.getSelectedItem();
    if (initialized && value != null && !value.equals(getValue()))
      setValue(value);
  }

}

/*
 * Lets a JavaBeans property sheet edit a Resolution with a JResolution panel. Each getCustomEditor
 * call builds a new panel from the current value. Every change event from the panel is written
 * back through setValue.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.dtrek.Resolution;

public class ResolutionPropertyEditor extends PropertyEditorSupport {

  public boolean supportsCustomEditor () {
    return true;
  }

  public Component getCustomEditor () {
    final JResolution editor = new JResolution();
    editor.setResolution((Resolution)getValue());
    editor.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ce) {
        setValue(editor.getResolution());
      }
    });
    return editor;
  }
}

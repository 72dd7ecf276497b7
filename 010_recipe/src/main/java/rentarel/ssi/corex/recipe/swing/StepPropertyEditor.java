/*
 * Edits one named property of a step bean by placing a type-specific Swing editor in a single-cell
 * panel. Each setValue builds a fresh StepPropertySupport for the new bean and picks the editor
 * from the property's declared type: String, Double or double, Integer or int, File, or a custom
 * editor for any other type. Changes reported by the support are passed on as this editor's own
 * property change, and the same panel is returned by getCustomEditor for every value.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.awt.GridLayout;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.io.File;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.BeanInfoFactory;
import rentarel.ssi.corex.recipe.StepPropertySupport;

/**
 * Composite editor
 */
class StepPropertyEditor extends PropertyEditorSupport {
  private final String propertyName;
  protected final JPanel editor;
  private StepPropertySupport support;
  private final WarningSupport ws;
  /**
   * One listener instance is kept so it can be detached from the old support when the value
   * changes.
   */
  private final PropertyChangeListener pcl = new PropertyChangeListener () {
    public void propertyChange (PropertyChangeEvent pce) {
      firePropertyChange();
    }
  };
  
  StepPropertyEditor (String propertyName) {
    this (propertyName, null);
  }
  
  StepPropertyEditor (String propertyName, WarningSupport ws) {
    this.propertyName = propertyName;
    this.ws = ws;
    // GridLayout(1,1) makes the single child editor fill the panel. setEnabled is overridden so
    // that enabling or disabling the panel also applies to the child.
    editor = new JPanel (new GridLayout(1,1)) {
      public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Component[] c = getComponents();
        for (int i=0; i < c.length; i++) {
          c[i].setEnabled(enabled);
        }
      }
    };
  }

  /**
   * value must not be null, because its class is used to look up the property descriptor.
   */
  public void setValue (final Object value) {
    // Detaching from the previous support stops changes to the old bean from reaching this
    // editor's listeners.
    if (support != null) {
      support.removePropertyChangeListener(pcl);
    }

    super.setValue(value);
    PropertyDescriptor pd = BeanInfoFactory.getPropertyDescriptor(value.getClass(), propertyName);

    Class<?> clazz = pd.getPropertyType();
    try {
      // The old child editor is removed first. If creating the support throws
      // IntrospectionException, the panel stays empty and the failure is only logged.
      editor.removeAll();
      support = new StepPropertySupport(propertyName, value, ws);
      support.addPropertyChangeListener(pcl);

      if (clazz == String.class) {
        editor.add(new JStringStepPropertyEditor (support, value, ws));
      }
      else if (clazz == Double.class || clazz == Double.TYPE) {
        editor.add(new JDoubleStepPropertyEditor (support, value, ws));
      }
      else if (clazz == Integer.class || clazz == Integer.TYPE) {
        editor.add(new JIntegerStepPropertyEditor (support, value, ws));
      }
      else if (clazz == File.class) {
        editor.add(new JFileStepPropertyEditor (support, value, ws));
      }
      else {
        editor.add(new JCustomStepPropertyEditor (support, value, ws));
      }
      // Applies the panel's current enabled state to the newly added child editor.
      editor.setEnabled(editor.isEnabled());
    }
    catch (IntrospectionException ie) {
      Logger.getLogger(StepPropertyEditor.class).warn("setValue() failed on " + value, ie);
    }
  }

  public boolean supportsCustomEditor ()  {
    return true;
  }

  public Component getCustomEditor () {
    return editor;
  }
}

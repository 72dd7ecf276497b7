/*
 * Static factory that gives callers outside the package a PropertyEditor for a named step
 * property, with or without WarningSupport, backed by the package-private StepPropertyEditor.
 */
package rentarel.ssi.corex.recipe.swing;

import java.beans.PropertyEditor;

import rentarel.ssi.core.swing.WarningSupport;

/**
 * Creates property editors for the named step property.
 */
public class StepPropertyEditorFactory {
  public static PropertyEditor createComponent (String propertyName) {
    return new StepPropertyEditor (propertyName);
  }
  
  public static PropertyEditor createComponent (String propertyName, WarningSupport ws) {
    return new StepPropertyEditor (propertyName, ws);
  }
}

/*
 * Registers this package's editors with the JavaBeans PropertyEditorManager for String, Integer,
 * Double and File, plus the int and double primitives. It must run before editors are looked up
 * for those types, and it replaces any editor registered for them earlier.
 */
package rentarel.ssi.core.beans;

import java.beans.PropertyEditorManager;
import java.io.File;

public class Utilities {

  public static void register() {
    // Strings
    PropertyEditorManager.registerEditor(String.class, StringPropertyEditor.class);
    // Integers
    PropertyEditorManager.registerEditor(Integer.class, IntegerPropertyEditor.class);
    // Primitive int properties need their own entry; the wrapper registration does not cover them.
    PropertyEditorManager.registerEditor(Integer.TYPE, IntegerPropertyEditor.class);
    // Reals
    PropertyEditorManager.registerEditor(Double.class, DoublePropertyEditor.class);
    PropertyEditorManager.registerEditor(Double.TYPE, DoublePropertyEditor.class);
    // Files
    PropertyEditorManager.registerEditor(File.class, FilePropertyEditor.class);
  }
  
}

/*
 * Defines four detector binning modes as shared instances, each pairing a display name with its
 * integer factor. A static block registers an enumeration-style property editor for the type. That
 * editor offers the same array that both valueOf lookups scan in order.
 */
package rentarel.ssi.instrument;

import java.beans.PropertyEditorManager;

import rentarel.ssi.core.beans.EnumPropertyEditor;

public class BinMode {
   public static class JBinModePropertyEditor extends EnumPropertyEditor {
      protected Object[] getValues() {
         return modes;
      }
   }
   
   public static final BinMode ONExONE       = new BinMode("1x1", 1);
   public static final BinMode TWOxTWO       = new BinMode("2x2", 2);
   public static final BinMode THREExTHREE   = new BinMode("3x3", 3);
   public static final BinMode FOURxFOUR     = new BinMode("4x4", 4);
   
   private static final BinMode[] modes = new BinMode[] {
      ONExONE,
      TWOxTWO,
      THREExTHREE,
      FOURxFOUR,
   };
   
   static {
      PropertyEditorManager.registerEditor(BinMode.class, JBinModePropertyEditor.class);
   }
   
   /**
    * Matches either the name or the factor written as text, so "2x2" and "2" both give TWOxTWO. It
    * returns null when nothing matches, and a null argument throws from equals.
    */
   public static BinMode valueOf(String name) {
      for (int i=0; i<modes.length; i++) {
         BinMode m = modes[i];
         if (name.equals(m.name) || name.equals(String.valueOf(m.value))) {
            return modes[i];
         }
      }
      
      return null;
   }
   
   /**
    * Returns the mode whose factor equals value, for example 3 gives THREExTHREE, while 0 or 5
    * give null.
    */
   public static BinMode valueOf(int value) {
      for (int i=0; i<modes.length; i++) {
         if (modes[i].value == value) {
            return modes[i];
         }
      }
      
      return null;
   }
   
   private final String name;
   private final int value;
   
   private BinMode(String name, int value) {
      this.name = name;
      this.value = value;
   }
   
   public String getName() {
      return name;
   }
   
   public String toString() {
      return name;
   }
   
   public int getValue() {
      return value;
   }
}

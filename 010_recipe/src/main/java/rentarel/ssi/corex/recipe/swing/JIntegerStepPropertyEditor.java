package rentarel.ssi.corex.recipe.swing;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.StepPropertySupport;

/**
 * Text field for an integer step property: as JDoubleStepPropertyEditor, for whole numbers.
 */
class JIntegerStepPropertyEditor extends JDoubleStepPropertyEditor {

  public JIntegerStepPropertyEditor(final StepPropertySupport support,
          Object initialValue, WarningSupport warnings) {
    super(support, initialValue, warnings);
  }

  Object valueOf(String val) {
    return Integer.valueOf(val);
  }

  String kind() {
    return "a whole number";
  }
}

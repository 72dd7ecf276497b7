/*
 * Swing editor for a Predict step. A pair of radio buttons chooses between taking mosaicity from
 * the header and using an explicit value, with a property editor for that value beside the
 * explicit choice. setStep loads the step into the controls. Each radio click writes the choice
 * back to the step and enables the value editor only for the explicit choice.
 */
package rentarel.ssi.dtrek.predict;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.swing.JImageStep;

public class JPredict extends JImageStep {
  private Predict predict;
  private final JRadioButton fromHeader = new JRadioButton("Get mosaicity from header");
  private final JRadioButton explicit = new JRadioButton("Use specified mosaicity:");
  private final PropertyEditor mosaicity;
  private final Component mosaicityComponent;

  public JPredict() {
    // The editor is built from the property name and the inherited warningSupport, and its custom
    // component is what goes into the panel.
    mosaicity = StepPropertyEditorFactory.createComponent("mosaicity", warningSupport);
    mosaicityComponent = mosaicity.getCustomEditor();

    // Grouping makes the two buttons mutually exclusive; both listeners run the same handler,
    // which reads the current selection.
    ButtonGroup group = new ButtonGroup();
    group.add(fromHeader);
    group.add(explicit);

    fromHeader.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mosFromHeaderChanged();
      }
    });
    explicit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mosFromHeaderChanged();
      }
    });

    customPanel.setLayout(new BorderLayout());
    customPanel.add(imageChooser);
    // The columns are a margin, label width, a 4-pixel gap, the filling editor and a margin; the
    // rows are the header choice, a 1-pixel gap and the explicit choice. The header button spans
    // columns 1 to 3.
    advPanel.setLayout(new TableLayout(new double[][] {{0, TableLayout.PREFERRED, 4, TableLayout.FILL, 0},
        {0, TableLayout.PREFERRED, 1, TableLayout.PREFERRED, 0}}));
    advPanel.add(fromHeader, "1 1 3 1");
    advPanel.add(explicit, "1 3 l c");
    advPanel.add(mosaicityComponent, "3 3 f c");
  }

  protected void setStep(DtrekStep step) {
    super.setStep(step);
    // The step must be a Predict or a ClassCastException is thrown; this must run before any radio
    // click, since the handler writes to predict.
    predict = (Predict) step;
    fromHeader.setSelected(!predict.getUseMosaicity());
    explicit.setSelected(predict.getUseMosaicity());
    // The editor is given the whole step, not a number.
    mosaicity.setValue(predict);

    mosaicityComponent.setEnabled(explicit.isSelected());
  }

  private void mosFromHeaderChanged() {
    predict.setUseMosaicity(explicit.isSelected());
    mosaicityComponent.setEnabled(explicit.isSelected());
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    fromHeader.setEnabled(enabled);
    explicit.setEnabled(enabled);
    // The editor stays disabled when the panel is enabled but the header source is selected.
    mosaicityComponent.setEnabled(enabled && explicit.isSelected());
  }
}

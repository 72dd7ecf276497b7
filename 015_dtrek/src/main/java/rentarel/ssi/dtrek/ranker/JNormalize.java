/*
 * Edits the ranker's score normalization. A checkbox turns normalization on or off on the step
 * directly, and two property editors for maxScore and minScore sit beneath it, enabled only while
 * the box is checked. setStep must run before the checkbox is clicked, because its listener writes
 * through the ranker field that setStep assigns.
 */
package rentarel.ssi.dtrek.ranker;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.dtrek.DtrekStep;

public class JNormalize extends JValidatingPanel {

  private Ranker ranker;

  private final JCheckBox normalize = new JCheckBox("Normalize scores (linear mapping)");
  /**
   * Both editors are given this panel's inherited warningSupport, so their warnings are reported
   * through this panel.
   */
  private final PropertyEditor max = StepPropertyEditorFactory.createComponent("maxScore",warningSupport);
  private final PropertyEditor min = StepPropertyEditorFactory.createComponent("minScore",warningSupport);
  private final Component maxComp = max.getCustomEditor();
  private final Component minComp = min.getCustomEditor();
  private final JLabel maxLabel = new JLabel("Maximum score (rank 100):");
  private final JLabel minLabel = new JLabel("Minimum score (rank 0):");

  public JNormalize() {
    normalize.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        ranker.setNormalizeScores(normalize.isSelected());
        updateEnabled();
      }
    });
    // Column 1 is a fixed 20-pixel indent, so the labels and editors sit under the checkbox text
    // rather than under its box. The checkbox itself spans columns 1 to 5.
    setLayout(new TableLayout(new double[][]{{0,20,0,TableLayout.PREFERRED,4,TableLayout.FILL,0},
        {0,TableLayout.PREFERRED,4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,0}}));
    add(normalize,"1 1 5 1");
    add(maxLabel,"3 3 l c");
    add(maxComp,"5 3 f c");
    add(minLabel,"3 5 l c");
    add(minComp,"5 5 f c");
  }

  protected void setStep(DtrekStep camera) {
    ranker = (Ranker)camera;
    normalize.setSelected(ranker.getNormalizeScores());
    // Each editor receives the whole step object, not a score value.
    max.setValue(camera);
    min.setValue(camera);
    updateEnabled();
  }

  private void updateEnabled() {
    boolean b = normalize.isSelected();
    maxLabel.setEnabled(b);
    maxComp.setEnabled(b);
    minLabel.setEnabled(b);
    minComp.setEnabled(b);
  }

}

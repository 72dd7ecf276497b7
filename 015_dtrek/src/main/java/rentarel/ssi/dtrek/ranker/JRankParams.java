/*
 * Lays out the ranking parameters. The minimum peak count and the anisotropy penalty come first,
 * followed by a titled Resolution box with three bin-count editors. Each field is a property
 * editor created from a property name, and its warnings go to this panel's warningSupport. setStep
 * passes the same step to all five editors, and the panel registers no listeners of its own.
 */
package rentarel.ssi.dtrek.ranker;

import java.beans.PropertyEditor;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.dtrek.DtrekStep;

public class JRankParams extends JValidatingPanel {

  private Ranker ranker;

  private final PropertyEditor peaks = StepPropertyEditorFactory.createComponent("minPeakCount",warningSupport);
  private final PropertyEditor aniso = StepPropertyEditorFactory.createComponent("aniso",warningSupport);
  private final PropertyEditor resoBins = StepPropertyEditorFactory.createComponent("resoBins",warningSupport);
  private final PropertyEditor highResoBins = StepPropertyEditorFactory.createComponent("highResoBins",warningSupport);
  private final PropertyEditor lowResoBins = StepPropertyEditorFactory.createComponent("lowResoBins",warningSupport);

  public JRankParams() {
    JPanel rsPanel = new JPanel();
    // Columns 1 and 3 hold the labels and editors, separated by a 4-pixel gap. Rows 1, 3 and 5
    // hold the three resolution fields, each row 4 pixels apart.
    rsPanel.setLayout(new TableLayout(new double[][]{{0,TableLayout.PREFERRED,4,TableLayout.FILL,0},
        {0,TableLayout.PREFERRED,4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,0}}));
    rsPanel.add(new JLabel("Resolution bins:"), "1 1 l c");
    rsPanel.add(resoBins.getCustomEditor(), "3 1 f c");
    rsPanel.add(new JLabel("High resolution bins:"), "1 3 l c");
    rsPanel.add(highResoBins.getCustomEditor(), "3 3 f c");
    rsPanel.add(new JLabel("Low resolution bins:"), "1 5 l c");
    rsPanel.add(lowResoBins.getCustomEditor(), "3 5 f c");
    rsPanel.setBorder(BorderFactory.createTitledBorder("Resolution"));

    setLayout(new TableLayout(new double[][]{{0,TableLayout.PREFERRED,4,TableLayout.FILL,0},
        {0,TableLayout.PREFERRED,4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,0}}));
    add(new JLabel("Minimum reflections per resolution shell:"), "1 1 l c");
    add(peaks.getCustomEditor(), "3 1 f c");
    add(new JLabel("Rotational anisotropy penalty coefficient:"), "1 3 l c");
    add(aniso.getCustomEditor(), "3 3 f c");
    // The Resolution box spans row 5 from column 1 to column 3, so it stretches across both the
    // label column and the editor column.
    add(rsPanel, "1 5 3 5");
  }

  protected void setStep(DtrekStep camera) {
    ranker = (Ranker)camera;
    // Every editor is handed the whole step rather than a single value.
    peaks.setValue(camera);
    aniso.setValue(camera);
    resoBins.setValue(camera);
    highResoBins.setValue(camera);
    lowResoBins.setValue(camera);
  }

}

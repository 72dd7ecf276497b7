/*
 * Builds the ranker step's panel on top of the shared image-step panel. The image chooser fills
 * the custom area, and the advanced area stacks the Rules box, the Steps box and the files preset
 * button. setStep lets the base class take the step first and then passes it to both child panels.
 */
package rentarel.ssi.dtrek.ranker;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.swing.JImageStep;

public class JRanker extends JImageStep {

  private Ranker ranker;
  private final JRules rules = new JRules();
  private final JSteps steps = new JSteps();


  public JRanker() {
    // Warnings from the Steps panel are merged into this panel's warnings. The Rules panel is a
    // plain JPanel and contributes none.
    warningSupport.addComposite(steps.getWarningSupport());
    customPanel.setLayout(new BorderLayout());
    customPanel.add(imageChooser);

    rules.setBorder(BorderFactory.createTitledBorder("Rules"));
    steps.setBorder(BorderFactory.createTitledBorder("Steps"));

    advPanel.setLayout(new TableLayout(new double[][]{{4,TableLayout.FILL,4},
        {4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,4}}));
    advPanel.add(rules,"1 1 f f");
    advPanel.add(steps,"1 3 f f");
    advPanel.add(filesPresetButton,"1 5 l c");
  }

  @Override
  protected void setStep(DtrekStep camera) {
    super.setStep(camera);
    ranker = (Ranker)camera;
    rules.setStep(camera);
    steps.setStep(camera);
  }

}

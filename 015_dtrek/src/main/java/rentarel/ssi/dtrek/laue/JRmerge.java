/*
 * Panel of three labelled editors for the step's R-merge limits: the ideal value (rmergeMin), the
 * maximum (rmergeMax) and the ratio maximum (rmergeMaxRatio). Each editor is created by property
 * name against this panel's warning support, and setStep hands all three the same LaueCheck.
 */
package rentarel.ssi.dtrek.laue;

import java.awt.Component;
import java.beans.PropertyEditor;

import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JRmerge extends JValidatingPanel {

	private final PropertyEditor min = StepPropertyEditorFactory.createComponent(
			"rmergeMin", warningSupport);

	private final PropertyEditor max = StepPropertyEditorFactory.createComponent(
			"rmergeMax", warningSupport);

	private final PropertyEditor maxRatio = StepPropertyEditorFactory
			.createComponent("rmergeMaxRatio", warningSupport);

	private final Component minComponent = min.getCustomEditor();

	private final Component maxComponent = max.getCustomEditor();

	private final Component maxRatioComponent = maxRatio.getCustomEditor();

	private LaueCheck laue;

	public JRmerge() {
		setLayout(new TableLayout(new double[][] { { 0.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 0.0 }, {
				0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 0.0 } }));
		// The "Ideal" label sits beside the rmergeMin editor, so the lower limit is shown to the
		// user as the ideal R-merge.
		add(new JLabel("Ideal"), "1 1 l c");
		add(minComponent, "3 1 f c");
		add(new JLabel("Maximum"), "1 3 l c");
		add(maxComponent, "3 3 f c");
		add(new JLabel("Ratio maximum"), "1 5 l c");
		add(maxRatioComponent, "3 5 f c");
	}

	protected void setStep(LaueCheck laue) {
		this.laue = laue;
		// All three editors get the same step object, so they read and write one shared LaueCheck.
		min.setValue(laue);
		max.setValue(laue);
		maxRatio.setValue(laue);
	}
}

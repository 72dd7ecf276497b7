/*
 * Panel with one labelled editor for the step's maxResid property, the maximum least squares
 * residual; setStep binds the editor to a LaueCheck.
 */
package rentarel.ssi.dtrek.laue;

import java.awt.Component;
import java.beans.PropertyEditor;

import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JReduction extends JValidatingPanel {
	private final PropertyEditor maxResid = StepPropertyEditorFactory
			.createComponent("maxResid", warningSupport);

	private final Component maxResidComponent = maxResid.getCustomEditor();

	private LaueCheck laue;

	public JReduction() {
		setLayout(new TableLayout(new double[][] { { 0.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 0.0 },
				{ 0.0, TableLayout.PREFERRED, 0.0 } }));
		add(new JLabel("Maximum least squares residual"), "1 1 l c");
		add(maxResidComponent, "3 1 f c");
	}

	protected void setStep(LaueCheck laue) {
		this.laue = laue;
		// The editor is given the step object itself, not the residual number.
		maxResid.setValue(laue);
	}
}

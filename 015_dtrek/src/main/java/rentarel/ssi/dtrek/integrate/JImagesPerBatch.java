/*
 * Edits how many images go into each scaling batch and each refinement batch of an Integrate step,
 * as two labeled property editors in two grid rows. setStep binds both editors to the step, and
 * setEnabled greys out the editors and their labels together.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.Component;
import java.beans.PropertyEditor;

import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JImagesPerBatch extends JValidatingPanel {
	
	/**
	 * This is built in a field initializer, which runs after the superclass constructor has
	 * created the inherited warningSupport that collects its warnings.
	 */
	private final PropertyEditor scaling
		= StepPropertyEditorFactory.createComponent("imagesPerScaleBatch", warningSupport);
	private final PropertyEditor refinement
		= StepPropertyEditorFactory.createComponent("imagesPerRefineBatch", warningSupport);
	
	private final Component scalingComponent = scaling.getCustomEditor();
	private final Component refinementComponent = refinement.getCustomEditor();
	private final JLabel scalingLabel = new JLabel("Scaling:");
	private final JLabel refinementLabel = new JLabel("Refinement:");

	private Integrate integrate;

	//------------------------------------------------------------------------------
	public JImagesPerBatch() {
		setLayout(new TableLayout(new double[][] {
			{0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0}, 
			{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
		}));
		add(scalingLabel, "1 1 l c");
		add(scalingComponent, "3 1 f c");
		add(refinementLabel, "1 3 l c");
		add(refinementComponent, "3 3 f c");
		
	}

	//------------------------------------------------------------------------------
	protected void setStep(Integrate integrate) {
		this.integrate = integrate;
		// Both editors get the step itself, not a number; each is tied to its own property by the
		// name given when it was created.
		scaling.setValue(integrate);
		refinement.setValue(integrate);
	}

	//------------------------------------------------------------------------------
	public void setEnabled(boolean ena) {
		super.setEnabled(ena);
		scalingComponent.setEnabled(ena);
		refinementComponent.setEnabled(ena);
		scalingLabel.setEnabled(ena);
		refinementLabel.setEnabled(ena);
	}
}

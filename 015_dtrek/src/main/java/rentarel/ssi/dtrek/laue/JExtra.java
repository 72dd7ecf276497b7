/*
 * Panel of extra Laue check options: two check boxes write the Bijvoet-averaging and Laue
 * batch-scaling flags straight to the current LaueCheck. An editor for the maximum reflections per
 * batch is enabled only while batch scaling is ticked. setStep must run before either box is
 * clicked, because both listeners write to the step it stores.
 */
package rentarel.ssi.dtrek.laue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JExtra extends JValidatingPanel {

	/**
	 * Editor bound by name to the step's laueScaleMaxReflns property; setStep hands it the whole
	 * step, and its warnings go to this panel's warning support.
	 */
	private final PropertyEditor maxReflns = StepPropertyEditorFactory
			.createComponent("laueScaleMaxReflns", warningSupport);

	private final JCheckBox anom = new JCheckBox(
			"Average Bijvoets (assume I+ \u2260 I-)");

	private final JCheckBox laueScale = new JCheckBox("Batch scale using Laue class");

	private final Component maxReflnsComponent = maxReflns.getCustomEditor();

	private LaueCheck laue;

	public JExtra() {
		anom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				laue.setAnom(anom.isSelected());
			}
		});
		laueScale.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				laue.setLaueScale(laueScale.isSelected());
				// Called after every toggle so that the reflections editor follows the state of
				// the box.
				updateEnabled();
			}
		});
		setLayout(new TableLayout(new double[][] { { 0.0, 20.0, 5.0, TableLayout.PREFERRED, 5.0,
				TableLayout.FILL, 0.0 },
				{ 0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0,
				TableLayout.PREFERRED, 0.0 } }));
		add(anom, "1 1 5 1");
		add(laueScale, "1 3 5 3");
		add(new JLabel("<html>Maximum reflections<br>per batch</html>"), "3 5 l c");
		add(maxReflnsComponent, "5 5 f c");
	}

	protected void setStep(LaueCheck laue) {
		this.laue = laue;
		maxReflns.setValue(laue);
		anom.setSelected(laue.getAnom());
		laueScale.setSelected(laue.getLaueScale());
		updateEnabled();
	}

	/**
	 * Enables the maximum reflections editor only when Laue batch scaling is selected.
	 */
	private void updateEnabled() {
		maxReflnsComponent.setEnabled(laueScale.isSelected());
	}
}

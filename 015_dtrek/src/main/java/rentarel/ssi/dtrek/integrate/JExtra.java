/*
 * Shows three settings of an Integrate step in a small grid: editors for the batch prefix and wait
 * limit, plus a checkbox for ellipsoid info. setStep must run before any user input, because it
 * binds the editors to the step and the checkbox listener writes straight into the stored step.
 */
package rentarel.ssi.dtrek.integrate;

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
	 * Field initializers run after the superclass constructor, so the inherited warningSupport
	 * already exists and collects this editor's warnings.
	 */
	private final PropertyEditor prefix
		= StepPropertyEditorFactory.createComponent("batchPrefix", warningSupport);
	private final PropertyEditor waitLimit
		= StepPropertyEditorFactory.createComponent("waitLimit", warningSupport);
	private final JCheckBox ellipsoids = new JCheckBox("Generate ellipsoid info");
	private final JLabel prefixLabel = new JLabel("Batch prefix:");
	private final Component prefixComponent = prefix.getCustomEditor();
	private final JLabel waitLimitLabel = new JLabel("Wait limit:");
	private final Component waitLimitComponent = waitLimit.getCustomEditor();

	private Integrate integrate;

	//------------------------------------------------------------------------------
	public JExtra() {
		
		ellipsoids.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This needs setStep to have stored a step first; the checkbox state goes straight
				// to the step.
				integrate.setEllipsoids(ellipsoids.isSelected());
			}
		});
				
		// Row 1 is left empty, so the prefix, wait limit and checkbox rows land in rows 3, 5 and
		// 7.
		setLayout(new TableLayout(new double[][] {
			{0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0}, 
			{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
		}));
		
		add(prefixLabel, "1 3 l c");
		add(prefixComponent, "3 3 f c");
		add(waitLimitLabel, "1 5 l c");
		add(waitLimitComponent, "3 5 f c");
		// The checkbox spans from the label column to the editor column.
		add(ellipsoids, "1 7 3 7");	
	}

	//------------------------------------------------------------------------------
	protected void setStep(Integrate integrate) {
		this.integrate = integrate;
		// Each editor gets the whole step rather than a property value, and the checkbox is then
		// synced from that step.
		prefix.setValue(integrate);
		waitLimit.setValue(integrate);
		ellipsoids.setSelected(integrate.getEllipsoids());
	}

	//------------------------------------------------------------------------------
	public void setEnabled(boolean ena) {
		super.setEnabled(ena);
		ellipsoids.setEnabled(ena);
		prefixLabel.setEnabled(ena);
		prefixComponent.setEnabled(ena);
		waitLimitLabel.setEnabled(ena);
		waitLimitComponent.setEnabled(ena);
	}
	
}

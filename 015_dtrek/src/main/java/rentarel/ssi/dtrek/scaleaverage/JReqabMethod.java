/*
 * Lets the user pick an absorption correction method and optional sphere parameters for a
 * ScaleAverage step, writing each change straight to the step with no apply or cancel stage.
 * setStep must run before any control is used, because every listener dereferences the stored
 * step. updateVisibility greys out the diameter and mu editors whenever the step's sphere flag is
 * off.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JReqabMethod extends JPanel
{
	private final JComboBox method;
	private final JCheckBox sphere;
	private final PropertyEditor sphereDiameter;
	private final PropertyEditor sphereMu;
	private final Component sphereDiameterComponent;
	private final Component sphereMuComponent;
	private ScaleAverage scaleAverage;

	public JReqabMethod()
	{
		method = new JComboBox(ScaleAverage.getReqabMethodOptions());
		method.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scaleAverage.setReqabMethod(method.getSelectedItem().toString());
			}
		});

		sphere = new JCheckBox("Sphere");
		sphere.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scaleAverage.setReqabSphere(sphere.isSelected());
				// Runs after the setter because updateVisibility reads the flag back from the step
				// rather than from the check box.
				updateVisibility();
			}
		});

		sphereDiameter = StepPropertyEditorFactory.createComponent("reqabSphereDiameter");
		sphereMu = StepPropertyEditorFactory.createComponent("reqabSphereMu");

		sphereDiameterComponent = sphereDiameter.getCustomEditor();
		sphereMuComponent = sphereMu.getCustomEditor();

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createTitledBorder(""));
		// The sphere box spans columns 1 to 5 while the labels start at column 3, so the 20-pixel
		// column 1 indents the diameter and mu rows beneath it.
		mainPanel.setLayout(new TableLayout(new double[][]
			{
				{0, 20, 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
				{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0}
			}));
		mainPanel.add(sphere, "1 1 5 1");
		mainPanel.add(new JLabel("Diameter (mm)"), "3 3 l c");
		mainPanel.add(sphereDiameterComponent, "5 3 f c");
		mainPanel.add(new JLabel("mu (1/cm)"), "3 5 l c");
		mainPanel.add(sphereMuComponent, "5 5 f c");

		setLayout(new TableLayout(new double[][]
			{
				{0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
				{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0}
			}));
		add(new JLabel("Method:"), "1 1 l c");
		add(method, "3 1 f c");
		add(mainPanel, "1 3 3 3");
	}

	protected void setStep(ScaleAverage step)
	{
		// Stored first because setSelectedItem below can fire the combo box's action listener,
		// which writes to this step.
		scaleAverage = step;

		method.setSelectedItem(scaleAverage.getReqabMethod());
		sphere.setSelected(scaleAverage.getReqabSphere());
		sphereDiameter.setValue(step);
		sphereMu.setValue(step);

		// Called explicitly because setSelected on a check box fires no action event, so the
		// sphere listener does not run during loading.
		updateVisibility();
	}

	private void updateVisibility()
	{
		boolean enabled = scaleAverage.getReqabSphere();
		sphereDiameterComponent.setEnabled(enabled);
		sphereMuComponent.setEnabled(enabled);
	}
}

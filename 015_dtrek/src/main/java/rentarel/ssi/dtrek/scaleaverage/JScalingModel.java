/*
 * Edits the scaling options of a ScaleAverage step: four check boxes that write their state
 * straight to the step, an I/sigma rejection threshold editor, and a button that opens the
 * absorption method dialog. The threshold editor reports into this panel's warning support, which
 * the parent step panel composes with its own. setStep loads the step's values into the controls
 * and must precede any user action, since every listener dereferences the stored step.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JScalingModel extends JValidatingPanel
{
	private final PropertyEditor rejectSigma;
	private final JCheckBox batchScale;
	private final JCheckBox bfactorScale;
	private final JCheckBox reqab;
	private final JCheckBox scaleAnom;

	private final Component rejectSigmaComponent;
	private final JLabel rejectLabel;
	private final JButton reqabMethod;
	private ScaleAverage scaleAverage;

	public JScalingModel()
	{
		// Passing warningSupport lets an invalid threshold raise a warning on this panel.
		rejectSigma = StepPropertyEditorFactory.createComponent("rejectSigma", warningSupport);
		rejectSigmaComponent = rejectSigma.getCustomEditor();

		batchScale = new JCheckBox("Batch scale");
		batchScale.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scaleAverage.setBatchScale(batchScale.isSelected());
			}
		});
		bfactorScale = new JCheckBox("B-factor");
		bfactorScale.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scaleAverage.setBfactorScale(bfactorScale.isSelected());
			}
		});
		reqab = new JCheckBox("Absorption correction");
		reqab.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scaleAverage.setReqab(reqab.isSelected());
			}
		});
		scaleAnom = new JCheckBox("Scale I+ and I- separately");
		scaleAnom.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scaleAverage.setScaleAnom(scaleAnom.isSelected());
			}
		});
		rejectLabel = new JLabel("Exclude reflections with I/Sigma <");
		reqabMethod = new JButton("Method...");
		reqabMethod.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				chooseReqabMethod();
			}
		});

		// Rows 1, 3, 5, 7 and 9 hold the controls with 5-pixel gaps between them; constraints such
		// as "1 3 3 3" span both columns.
		setLayout(new TableLayout(new double[][]
			{
				{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
				{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0}
			}));
		add(rejectLabel, "1 1 l c");
		add(rejectSigmaComponent, "3 1 f c");
		add(batchScale, "1 3 3 3");
		add(bfactorScale, "1 5 3 5");
		add(reqab, "1 7 f c");
		add(reqabMethod, "3 7 c c");
		add(scaleAnom, "1 9 3 9");
	}

	protected void setStep(ScaleAverage step)
	{
		scaleAverage = step;

		// setSelected fires no action event, so loading values here does not write them back to
		// the step.
		batchScale.setSelected(scaleAverage.getBatchScale());
		bfactorScale.setSelected(scaleAverage.getBfactorScale());
		reqab.setSelected(scaleAverage.getReqab());
		scaleAnom.setSelected(scaleAverage.getScaleAnom());
		rejectSigma.setValue(step);
	}

	private void chooseReqabMethod()
	{
		// A fresh panel is built on each click and edits the same step directly, so closing the
		// dialog keeps every change; this local shadows the button field of the same name.
		JReqabMethod reqabMethod = new JReqabMethod();
		reqabMethod.setStep(scaleAverage);
		JOptionPane.showMessageDialog(this, reqabMethod, "Absorption Correction Method", JOptionPane.PLAIN_MESSAGE);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		batchScale.setEnabled(enabled);
		bfactorScale.setEnabled(enabled);
		reqab.setEnabled(enabled);
		// The method button follows the panel's enabled state, not the absorption check box.
		reqabMethod.setEnabled(enabled);
		scaleAnom.setEnabled(enabled);
		rejectSigmaComponent.setEnabled(enabled);
		rejectLabel.setEnabled(enabled);
	}
}

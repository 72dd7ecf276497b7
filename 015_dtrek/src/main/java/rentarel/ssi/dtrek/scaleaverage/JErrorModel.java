/*
 * Edits a ScaleAverage step's error model: one combo box picks the multiplier option and one the
 * addend option, and a cell beside each shows only the property editor that the current choice
 * needs. Each selection both swaps that editor via updateVisibility and writes the option to the
 * step. setStep must run before the combos are used, since the listeners reach the step through
 * scaleAverage.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JErrorModel extends JValidatingPanel  {
	private ScaleAverage scaleAverage;
	private final JComboBox mul = new JComboBox(MulOption.getAll());
	private final JComboBox add = new JComboBox(AddOption.getAll());
	/**
	 * Holder panels whose single child is swapped by updateVisibility; the five editor components
	 * below are created once and reused, never rebuilt.
	 */
	private final JPanel mulCustom = new JPanel(new BorderLayout());
	private final JPanel addCustom = new JPanel(new BorderLayout());
	private final PropertyEditor mulRedundancy = 
		StepPropertyEditorFactory.createComponent("mulRedundancy", warningSupport);
	private final PropertyEditor mulFraction = 
		StepPropertyEditorFactory.createComponent("mulFraction", warningSupport);
	private final PropertyEditor mulExplicit = 
		StepPropertyEditorFactory.createComponent("mulExplicit", warningSupport);
	private final PropertyEditor addRmergeMultiplier =
		StepPropertyEditorFactory.createComponent("addRmergeMultiplier", warningSupport);
	private final PropertyEditor addExplicit =
		StepPropertyEditorFactory.createComponent("addExplicit", warningSupport);
	private final Component mulRedundancyComponent;
	private final Component mulFractionComponent; 
	private final Component mulExplicitComponent;
	private final Component addRmergeMultiplierComponent;
	private final Component addExplicitComponent;
	private final JLabel mulLabel = new JLabel("Multiplier:");
	private final JLabel addLabel = new JLabel("Addend:");
	
	public JErrorModel()
	{
		mulRedundancyComponent = mulRedundancy.getCustomEditor();
		mulFractionComponent = mulFraction.getCustomEditor();
		mulExplicitComponent = mulExplicit.getCustomEditor();
		addRmergeMultiplierComponent = addRmergeMultiplier.getCustomEditor();
		addExplicitComponent = addExplicit.getCustomEditor();

		mul.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateVisibility();
				scaleAverage.setMulOption((MulOption)mul.getSelectedItem());
			};
		}); 
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateVisibility();
				scaleAverage.setAddOption((AddOption)add.getSelectedItem());
			}; 
		}); 

		// Columns: label, stretching combo, then a fixed 60-wide cell for the option-specific
		// editor; rows 1 and 3 hold the multiplier and addend lines.
		this.setLayout(
			new TableLayout(new double[][] {
					{ 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, 60, 0 },
					{ 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0 } }));
		this.add(mulLabel, "1 1 l c");
		this.add(mul, "3 1 f c");
		this.add(mulCustom, "5 1 f c");
		this.add(addLabel, "1 3 l c");
		this.add(add, "3 3 f c");
		this.add(addCustom, "5 3 f c");
				
}
	
	protected void setStep(ScaleAverage step)
	{
		// Assigned before the combos change because JComboBox.setSelectedItem fires an
		// ActionEvent, and the listeners write the option back through scaleAverage.
		scaleAverage = step;
		
		 mul.setSelectedItem(step.getMulOption());
		 add.setSelectedItem(step.getAddOption());
		 
		// Every editor receives the step, including those not shown for the current option.
		mulRedundancy.setValue(step);
		mulFraction.setValue(step);
		mulExplicit.setValue(step);
		addRmergeMultiplier.setValue(step);
		addExplicit.setValue(step);
		
		updateVisibility();
	}
	
	private void updateVisibility() {
		// Empty the holder first so only one editor is shown; an option with no matching branch,
		// such as addend AUTO or RMERGE, leaves the cell blank.
		mulCustom.removeAll();
		MulOption mulOption = (MulOption) mul.getSelectedItem();
		if (mulOption == MulOption.REDUNDANCY) {
			mulCustom.add(mulRedundancyComponent);
		}
		else if (mulOption == MulOption.FRACTION) {
			mulCustom.add(mulFractionComponent);
		}
		else if (mulOption == MulOption.EXPLICIT) {
			mulCustom.add(mulExplicitComponent);
		}

		addCustom.removeAll();
		AddOption addOption = (AddOption) add.getSelectedItem();
		if (addOption == AddOption.RMERGE_MUL) {
			addCustom.add(addRmergeMultiplierComponent);
		}
		else if (addOption == AddOption.EXPLICIT) {
			addCustom.add(addExplicitComponent);
		}
		
		// Needed because children are changed after the panel is displayed; without it the old
		// editor would stay drawn until the next layout.
		revalidate();
		repaint();
	}
	
	/**
	 * Enables hidden editors too, so one swapped in later matches the panel's state.
	 */
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);

		mul.setEnabled(b);
		add.setEnabled(b);
		mulRedundancyComponent.setEnabled(b);
		mulFractionComponent.setEnabled(b);
		mulExplicitComponent.setEnabled(b);
		addRmergeMultiplierComponent.setEnabled(b);
		addExplicitComponent.setEnabled(b);
		mulLabel.setEnabled(b);
		addLabel.setEnabled(b);
	}
}

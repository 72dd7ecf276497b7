/*
 * Edits a ScaleAverage step's rejection criteria: four checkboxes, each paired with a value editor
 * that is enabled only while its box is ticked. The per-reflection fraction sits at the top, and
 * the three batch thresholds are grouped in a titled sub-panel below it. Each checkbox listener
 * writes the flag to the step and then reruns updateEnabled. setStep loads the flags, hands the
 * step to each editor and applies the same gating; it must run before any click, since the
 * listeners reach the step through scaleAverage.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JRejectAfter extends JValidatingPanel  {
	private ScaleAverage scaleAverage;
	private final PropertyEditor rejectFractionValue = 
		StepPropertyEditorFactory.createComponent("rejectFractionValue", warningSupport);
	private final PropertyEditor rejectBatchFractionBadValue = 
		StepPropertyEditorFactory.createComponent("rejectBatchFractionBadValue", warningSupport);
	private final PropertyEditor rejectBatchRmergeValue = 
		StepPropertyEditorFactory.createComponent("rejectBatchRmergeValue", warningSupport);
	private final PropertyEditor rejectBatchChiSqValue = 
		StepPropertyEditorFactory.createComponent("rejectBatchChiSqValue", warningSupport);
	/**
	 * HTML text lets this label break over two lines.
	 */
	private final JCheckBox rejectFraction = new JCheckBox("<html>Fraction of reflections, based <br>on worst Chi^2 per reflection:</html>");
	private final JCheckBox rejectBatchFractionBad = new JCheckBox("Fraction of rejected reflections >");
	private final JCheckBox rejectBatchRmerge = new JCheckBox("Rmerge >");
	private final JCheckBox rejectBatchChiSq = new JCheckBox("Chi^2 >");
	/**
	 * Fetched in field initializers, which run in declaration order, so these must stay below the
	 * editor fields they read; moved above, they would find null.
	 */
	private final Component rejectFractionValueComponent = rejectFractionValue.getCustomEditor();
	private final Component rejectBatchFractionBadValueComponent = rejectBatchFractionBadValue.getCustomEditor();
	private final Component rejectBatchRmergeValueComponent = rejectBatchRmergeValue.getCustomEditor();
	private final Component rejectBatchChiSqValueComponent = rejectBatchChiSqValue.getCustomEditor();

	public JRejectAfter() {
		rejectFraction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleAverage.setRejectFraction(rejectFraction.isSelected());
				updateEnabled();
			}
		});
		rejectBatchFractionBad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleAverage.setRejectBatchFractionBad(rejectBatchFractionBad.isSelected());
				updateEnabled();
			}
		});
		rejectBatchRmerge.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleAverage.setRejectBatchRmerge(rejectBatchRmerge.isSelected());
				updateEnabled();
			} 
		});
		rejectBatchChiSq.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				scaleAverage.setRejectBatchChiSq(rejectBatchChiSq.isSelected());
				updateEnabled();
			} 
		});

		// Inner panel with its own two-column grid lines up the three batch checkboxes with their
		// editors under one titled border.
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Reject batches with:"));
		panel.setLayout(new TableLayout(new double[][] {
				{ 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
				{ 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0 } }));
		panel.add(rejectBatchFractionBad, "1 1 l c");
		panel.add(rejectBatchFractionBadValueComponent, "3 1 f c");
		panel.add(rejectBatchRmerge, "1 3 l c");
		panel.add(rejectBatchRmergeValueComponent, "3 3 f c");
		panel.add(rejectBatchChiSq, "1 5 l c");
		panel.add(rejectBatchChiSqValueComponent, "3 5 f c");

		this.setLayout(
				new TableLayout(new double[][] {
						{ 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
						{ 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0  } }));

		this.add(rejectFraction, "1 1 l c");
		this.add(rejectFractionValueComponent, "3 1 f c");
		// The sub-panel spans columns 1 through 3 of the outer grid, below the fraction row.
		this.add(panel, "1 3 3 3");
	}

	protected void setStep(ScaleAverage step)
	{
		scaleAverage = step;
		rejectFraction.setSelected(step.getRejectFraction());
		rejectBatchFractionBad.setSelected(step.getRejectBatchFractionBad());
		rejectBatchRmerge.setSelected(step.getRejectBatchRmerge());
		rejectBatchChiSq.setSelected(step.getRejectBatchChiSq());	

		rejectFractionValue.setValue(step);
		rejectBatchFractionBadValue.setValue(step);
		rejectBatchRmergeValue.setValue(step);
		rejectBatchChiSqValue.setValue(step);
		
		// Required here because setSelected above fires no ActionEvent, so the listeners that
		// normally call updateEnabled do not run.
		updateEnabled();
	}

	/**
	 * Gates each editor on its own checkbox only, ignoring the panel's enabled state; setEnabled
	 * combines the two.
	 */
	private void updateEnabled() {
		rejectFractionValueComponent.setEnabled(rejectFraction.isSelected());
		rejectBatchFractionBadValueComponent.setEnabled(rejectBatchFractionBad.isSelected());
		rejectBatchRmergeValueComponent.setEnabled(rejectBatchRmerge.isSelected());
		rejectBatchChiSqValueComponent.setEnabled(rejectBatchChiSq.isSelected());
	}

	/**
	 * Checkboxes follow b; each editor needs b and its box ticked, so with b true and Rmerge
	 * unticked the Rmerge editor stays disabled, while b false disables all.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		rejectFraction.setEnabled(b);
		rejectBatchFractionBad.setEnabled(b);
		rejectBatchRmerge.setEnabled(b);
		rejectBatchChiSq.setEnabled(b);
		rejectFractionValueComponent.setEnabled(b && rejectFraction.isSelected());
		rejectBatchFractionBadValueComponent.setEnabled(b && rejectBatchFractionBad.isSelected());
		rejectBatchRmergeValueComponent.setEnabled(b && rejectBatchRmerge.isSelected());
		rejectBatchChiSqValueComponent.setEnabled(b && rejectBatchChiSq.isSelected());
	}
}

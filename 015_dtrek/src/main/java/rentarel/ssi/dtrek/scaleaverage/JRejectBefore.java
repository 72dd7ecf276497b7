/*
 * Edits two rejection settings of a ScaleAverage step: a batch ID editor and a systematic absences
 * checkbox. The checkbox listener writes to the step through scaleAverage, so setStep must run
 * first.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JRejectBefore extends JValidatingPanel  {
	private ScaleAverage scaleAverage;
	private final PropertyEditor rejectBatchIds = 
		StepPropertyEditorFactory.createComponent("rejectBatchIds", warningSupport);
	private final JCheckBox rejectSymAbs = new JCheckBox("Systematic absences");
	private final Component rejectBatchIdsComponent;
	private final JLabel rejectLabel = new JLabel("Batch IDs");
	
	public JRejectBefore()
	{
		rejectBatchIdsComponent = rejectBatchIds.getCustomEditor();
		
		rejectSymAbs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleAverage.setRejectSymAbs(rejectSymAbs.isSelected());
			}
		}); 
				
		this.setLayout(
			new TableLayout(new double[][] {
					{ 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
					{ 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0 } }));
		
		this.add(rejectLabel, "1 1 l c");
		this.add(rejectBatchIdsComponent, "3 1 f c");
		// The checkbox spans both columns on the second row.
		this.add(rejectSymAbs, "1 3 3 3");
		}
	
	protected void setStep(ScaleAverage step)
	{
		scaleAverage = step;
		
		// setSelected fires no ActionEvent, so loading the value does not call back into the step.
		rejectSymAbs.setSelected(step.getRejectSymAbs());
		rejectBatchIds.setValue(step);
	}
	
	/**
	 * Nothing here depends on the checkbox, so every control follows b directly.
	 */
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		
		rejectSymAbs.setEnabled(b);
		rejectBatchIdsComponent.setEnabled(b);
		rejectLabel.setEnabled(b);
	}
}

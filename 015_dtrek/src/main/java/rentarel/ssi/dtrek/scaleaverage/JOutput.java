/*
 * Edits a ScaleAverage step's output settings: an editor for the output reference file and two
 * checkboxes whose listeners write their state straight to the step. setStep must run before any
 * click, since the listeners reach the step through scaleAverage.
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

class JOutput extends JValidatingPanel  {
	private ScaleAverage scaleAverage;
	private final PropertyEditor outputRefFile = 
		StepPropertyEditorFactory.createComponent("outputRefFile", warningSupport);
	private final JCheckBox noHeader = new JCheckBox("No header");
	private final JCheckBox outputAnom = new JCheckBox("Output anomalous (I+,I-)");
	private final Component outputRefFileComponent;
	private final JLabel outputLabel = new JLabel("Scaled, averaged output");
	
	public JOutput()
	{
		
		outputRefFileComponent = outputRefFile.getCustomEditor(); 
		
		 noHeader.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleAverage.setNoHeader(noHeader.isSelected());
			}
		});
		 outputAnom.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					scaleAverage.setOutputAnom(outputAnom.isSelected());
				}
			});
				
		this.setLayout(
			new TableLayout(new double[][] {
					{ 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0 },
					{ 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0 } }));
		
		this.add(outputLabel, "1 1 l c");
		this.add(outputRefFileComponent, "3 1 f c");
		// The checkboxes span columns 1 through 3, under both the label and the editor.
		this.add(noHeader, "1 3 3 3");
		this.add(outputAnom, "1 5 3 5");
		}
	
	protected void setStep(ScaleAverage step)
	{
		scaleAverage = step;
		// JCheckBox.setSelected fires no ActionEvent, so loading the step here does not write the
		// values back.
		noHeader.setSelected(step.getNoHeader());
		outputAnom.setSelected(step.getOutputAnom());
		outputRefFile.setValue(step);
	}
	
	/**
	 * Disables the label too, so the whole panel greys out together.
	 */
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		noHeader.setEnabled(b);
		outputAnom.setEnabled(b);
		outputRefFileComponent.setEnabled(b);
		outputLabel.setEnabled(b);
	}
}

/*
 * Edits a ScaleAverage step's rebatch settings. The rebatch checkbox gates the overlap-averaging
 * editor and the image boundary box, while bookends stands alone; updateEnabled applies that
 * gating after each rebatch toggle and after setStep. Listeners write to the step through
 * scaleAverage, so setStep must come first.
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

class JRebatch extends JValidatingPanel  {
	private ScaleAverage scaleAverage;
	private final PropertyEditor avgOverlaps = 
		StepPropertyEditorFactory.createComponent("rebatchAvgOverlaps", warningSupport);
	private final JCheckBox rebatch = new JCheckBox("Rebatch");
	private final JCheckBox imageBoundary = new JCheckBox("Image boundary");
	private final JCheckBox bookends = new JCheckBox("Bookends");
	private final Component avgOverlapsComponent;
	private final JLabel avgOverlapsLabel = new JLabel("Average overlaps");
	
	public JRebatch() {
		avgOverlapsComponent = avgOverlaps.getCustomEditor();
		rebatch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleAverage.setRebatch(rebatch.isSelected());
				updateEnabled();
			}
		});
		imageBoundary.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleAverage.setRebatchImageBoundary(imageBoundary.isSelected());
			}
		}); 
		bookends.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaleAverage.setRebatchBookends(bookends.isSelected());
			}
		}); 
			
		// The narrow 20-wide first column indents the dependent rows: rebatch and bookends start
		// at column 1, the gated controls at column 3.
		this.setLayout(
			new TableLayout(new double[][] {
					{ 0, 20, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 0 },
					{ 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, 
							TableLayout.PREFERRED, 0 } }));
		
		this.add(rebatch, "1 1 5 1");
		this.add(avgOverlapsLabel, "3 3 l c");
		this.add(avgOverlapsComponent, "5 3 f c");
		this.add(imageBoundary, "3 5 5 5");
		this.add(bookends, "1 7 5 7");
		}
	
	protected void setStep(ScaleAverage step)
	{
		scaleAverage = step;
		rebatch.setSelected(step.getRebatch());
		imageBoundary.setSelected(step.getRebatchImageBoundary());
		bookends.setSelected(step.getRebatchBookends());
		avgOverlaps.setValue(step);
		// Called explicitly because setSelected above fires no ActionEvent, so the rebatch
		// listener does not run.
		updateEnabled();
	}
	
	/**
	 * Looks only at the rebatch box, not at the panel's own enabled state.
	 */
	private void updateEnabled() {
		boolean rebatchEnabled = rebatch.isSelected();
		avgOverlapsComponent.setEnabled(rebatchEnabled);
		imageBoundary.setEnabled(rebatchEnabled);
	}
	
	/**
	 * Dependent controls need both flags: with b true and rebatch unticked, the overlap editor and
	 * image boundary stay disabled. The label follows b alone.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		rebatch.setEnabled(b);
		bookends.setEnabled(b);
		avgOverlapsLabel.setEnabled(b); 
		avgOverlapsComponent.setEnabled(b && rebatch.isSelected());
		imageBoundary.setEnabled(b && rebatch.isSelected());
	}
}

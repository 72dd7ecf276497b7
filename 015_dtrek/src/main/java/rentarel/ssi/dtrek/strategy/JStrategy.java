/*
 * Main editor for a Strategy step inside the JDtrekStep frame. The custom panel holds minimum
 * completeness and an optional minimum redundancy, and the advanced panel hosts JStrategyAdv.
 * setStep casts the step to Strategy, binds the editors and passes the step on to JStrategyAdv,
 * whose warnings are merged into this panel's warningSupport.
 */
package rentarel.ssi.dtrek.strategy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.swing.JDtrekStep;

@SuppressWarnings("serial")
public class JStrategy extends JDtrekStep {
	private static final Logger LOGGER = Logger.getLogger(JStrategy.class);
	/**
	 * Shown in the custom panel when the step has no scan factory; the HTML wrapper lets the
	 * JLabel wrap the long text.
	 */
	static final String MSG = "<html>Strategy could not find goniometer information necessary for the target instrument.  While this " +
			"information is not required for dtstrategy, it is very useful.  To make this information available to strategy, copy " +
			"[installDir]/config/goniometers.configuration from your instrument control computer to the same directory on this computer and restart StructureStudio.</html>";
	
	private final JStrategyAdv adv = new JStrategyAdv();
	private final PropertyEditor completeness = StepPropertyEditorFactory.createComponent("minCompleteness", warningSupport);
	private final JCheckBox useRedundancy = new JCheckBox("Use min redundancy");
	private final PropertyEditor redundancy = StepPropertyEditorFactory.createComponent("minRedundancy", warningSupport);
	private final Component completenessComponent = completeness.getCustomEditor();
	private final Component redundancyComponent = redundancy.getCustomEditor();
	
	private final JLabel compLabel = new JLabel("Min completeness (%)");
	
	private Strategy strategy;
	
	public JStrategy() {
		warningSupport.addComposite(adv.getWarningSupport());
		// Enablement is updated before the step is written; strategy is only set by setStep, so
		// this listener needs setStep to have run.
		useRedundancy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
				strategy.setUseMinRedundancy(useRedundancy.isSelected());
			}
		});
		customPanel.setLayout(new TableLayout(new double[][] {{ 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0 },
				{ 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0 }}));
		customPanel.add(compLabel, "1 1 l c");
		customPanel.add(completenessComponent, "3 1 f c");
		customPanel.add(useRedundancy, "1 3 l c");
		customPanel.add(redundancyComponent, "3 3 f c");
		
		advPanel.setLayout(new BorderLayout());
		advPanel.add(adv);
		
		warningSupport.addComposite(adv.getWarningSupport());
	}
	
	protected void setStep(DtrekStep step) {
		// The cast throws ClassCastException for any step that is not a Strategy.
		this.strategy = (Strategy)step;
		
		completeness.setValue(step);
		// setSelected fires no action event, so the redundancy field's enablement is set by
		// updateEnabled at the end instead.
		useRedundancy.setSelected(strategy.getUseMinRedundancy());
		redundancy.setValue(step);
		adv.setStep(strategy);
		
		// Row 5 of the custom layout holds this notice, spanning both columns.
		if(strategy.getScanFactory() == null)
			customPanel.add(new JLabel(MSG), "1 5 3 5");
		
		updateEnabled();
	}
	
	private void updateEnabled() {
		redundancyComponent.setEnabled(useRedundancy.isSelected());
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		completenessComponent.setEnabled(enabled);
		compLabel.setEnabled(enabled);
		useRedundancy.setEnabled(enabled);
		// Redundancy stays disabled while its checkbox is clear, even when the panel is enabled.
		redundancyComponent.setEnabled(enabled && useRedundancy.isSelected());
		adv.setEnabled(enabled);
	}
}

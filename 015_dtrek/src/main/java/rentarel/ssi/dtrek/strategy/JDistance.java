/*
 * Swing panel that edits how a Strategy step picks its distance. Three grouped radio buttons
 * choose distance type 0 (Automatic), 1 (Custom) or 2 (From header), and property editors bound to
 * the step edit the minimum spot separation, the optional distance limits and the custom distance.
 * setStep binds the step and mirrors its type into the buttons. Every user click writes straight
 * to the step and then calls updateEnabled, which greys out the fields the chosen type does not
 * use.
 */
package rentarel.ssi.dtrek.strategy;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

public class JDistance extends JValidatingPanel {
	private final JRadioButton useAutoDist = new JRadioButton("Automatic");
	private final JRadioButton useExplicitDist = new JRadioButton("Custom");
	private final JRadioButton useInheritDist = new JRadioButton("From header");
	
	/**
	 * Each editor is named by a step property and reports validation problems through the
	 * inherited warningSupport; it only gets the step to edit when setStep hands it over.
	 */
	private final PropertyEditor minSeparation = StepPropertyEditorFactory.createComponent("minSeparation", warningSupport);
	private final JCheckBox useDistLimits = new JCheckBox("Override distance limits (mm)");
	private final PropertyEditor distLimitMin = StepPropertyEditorFactory.createComponent("distLimitMin", warningSupport);
	private final PropertyEditor distLimitMax = StepPropertyEditorFactory.createComponent("distLimitMax", warningSupport);
	private final PropertyEditor explicitDist = StepPropertyEditorFactory.createComponent("explicitDist", warningSupport);
	
	/**
	 * The custom editor components are fetched once, so layout and enablement work on the same
	 * instances.
	 */
	private final Component minSeparationComp = minSeparation.getCustomEditor();
	private final Component distLimitMinComp = distLimitMin.getCustomEditor();
	private final Component distLimitMaxComp = distLimitMax.getCustomEditor();
	private final Component explicitDistComp = explicitDist.getCustomEditor();
	
	private final JLabel minSeparationLabel = new JLabel("Minimum spot separation (pixels):");
	private final JLabel distLimitMinLabel = new JLabel("Min:");
	private final JLabel distLimitMaxLabel = new JLabel("Max:");
	
	/**
	 * Null until setStep runs; the listeners below write through it, so setStep must come before
	 * any user click.
	 */
	private Strategy strategy;
	
	public JDistance() {
		useAutoDist.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Action events fire only on user clicks, not on setSelected, so the selection
				// made in setStep never writes back to the step; 0 marks automatic distance.
				if(useAutoDist.isSelected())
					strategy.setDistanceType(0);
				updateEnabled();
			}
		});
		useExplicitDist.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(useExplicitDist.isSelected())
					strategy.setDistanceType(1);
				updateEnabled();
			}
		});
		useInheritDist.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(useInheritDist.isSelected())
					strategy.setDistanceType(2);
				updateEnabled();
			}
		});
		useDistLimits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The checkbox state is copied straight to the step; it also gates the Min/Max
				// limit fields in updateEnabled.
				strategy.setUseDistLimits(useDistLimits.isSelected());
				updateEnabled();
			}
		});
		
		// Grouping makes the three choices mutually exclusive, so exactly one is selected after
		// setStep.
		ButtonGroup bGrp = new ButtonGroup();
		bGrp.add(useAutoDist);
		bGrp.add(useExplicitDist);
		bGrp.add(useInheritDist);
		
		JPanel dLimPanel = new JPanel();
		// Column 1 is a fixed 20-pixel indent, so the Min/Max rows sit under the checkbox text;
		// odd rows hold widgets and the 4-pixel even rows are gaps.
		dLimPanel.setLayout(new TableLayout(new double[][] {
				{ 0, 20, 4, TableLayout.PREFERRED, 4, TableLayout.FILL, 0 },
				{ 0, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 0 }
			}));
		dLimPanel.add(useDistLimits, "1 1 5 1");
		dLimPanel.add(distLimitMinLabel, "3 3 l c");
		dLimPanel.add(distLimitMinComp, "5 3 f c");
		dLimPanel.add(distLimitMaxLabel, "3 5 l c");
		dLimPanel.add(distLimitMaxComp, "5 5 f c");
		
		JPanel explicitPanel = new JPanel();
		explicitPanel.setLayout(new TableLayout(new double[][] {
				{ 0, TableLayout.PREFERRED, 4, TableLayout.FILL, 0 },
				{ 0, TableLayout.PREFERRED, 0 }
			}));
		explicitPanel.add(useExplicitDist, "1 1 l c");
		explicitPanel.add(explicitDistComp, "3 1 f c");
		
		this.setLayout(new TableLayout(new double[][] {
				{ 0, 20, 4, TableLayout.PREFERRED, 4, TableLayout.FILL, 0 },
				{ 0, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4,
					TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 0 }
			}));
		// On screen the order is From header, Custom, Automatic; the separation and limit rows
		// start in column 3, indented under the Automatic choice they depend on.
		this.add(useInheritDist, "1 1 5 1");
		this.add(explicitPanel, "1 3 5 3");
		this.add(useAutoDist, "1 5 5 5");
		this.add(minSeparationLabel, "3 7 l c");
		this.add(minSeparationComp, "5 7 f c");
		this.add(dLimPanel, "3 9 5 9");
	}
	
	protected void setStep(Strategy step) {
		this.strategy = step;
		
		minSeparation.setValue(step);
		distLimitMin.setValue(step);
		distLimitMax.setValue(step);
		explicitDist.setValue(step);
		
		// Any value other than 0 or 1, for example 2 or -1, selects the From header button.
		int i = step.getDistanceType();
		if(i == 0)
			useAutoDist.setSelected(true);
		else if(i == 1)
			useExplicitDist.setSelected(true);
		else
			useInheritDist.setSelected(true);
		
		// Needed because setSelected above fires no action event, so the enabled states would
		// otherwise keep the previous step's choice.
		updateEnabled();
	}
	
	/**
	 * Separation and the limits checkbox need Automatic; the Min/Max fields need Automatic and the
	 * checkbox both; the custom distance field needs Custom. For example, Automatic with the box
	 * clear enables separation and the checkbox but leaves Min/Max grey.
	 */
	private void updateEnabled() {
		minSeparationComp.setEnabled(useAutoDist.isSelected());
		minSeparationLabel.setEnabled(useAutoDist.isSelected());
		useDistLimits.setEnabled(useAutoDist.isSelected());
		distLimitMinComp.setEnabled(useAutoDist.isSelected() && useDistLimits.isSelected());
		distLimitMaxComp.setEnabled(useAutoDist.isSelected() && useDistLimits.isSelected());
		distLimitMinLabel.setEnabled(useAutoDist.isSelected() && useDistLimits.isSelected());
		distLimitMaxLabel.setEnabled(useAutoDist.isSelected() && useDistLimits.isSelected());
		explicitDistComp.setEnabled(useExplicitDist.isSelected());
	}

	/**
	 * Turning off disables every child; turning back on goes through updateEnabled, so the
	 * radio-dependent rules are reapplied instead of enabling everything.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		this.useAutoDist.setEnabled(enabled);
		this.useExplicitDist.setEnabled(enabled);
		this.useInheritDist.setEnabled(enabled);
		
		if(enabled)
			updateEnabled();
		else {
			minSeparationComp.setEnabled(enabled);
			minSeparationLabel.setEnabled(enabled);
			useDistLimits.setEnabled(enabled);
			distLimitMinComp.setEnabled(enabled);
			distLimitMaxComp.setEnabled(enabled);
			distLimitMinLabel.setEnabled(enabled);
			distLimitMaxLabel.setEnabled(enabled);
			explicitDistComp.setEnabled(enabled);
		}
	}
}

/*
 * Lets the user choose how an Index step cuts off reflections: by a minimum sigma, or by a
 * fraction of reflections. Each choice has a radio button with a property editor beside it.
 * setStep binds the panel to an Index, selects the radio that matches its cutoff type, loads both
 * editors and enables only the editor next to the selected radio. Clicking a radio writes the
 * matching SigmaCutoffType back to the bound Index, so setStep must run before the user can click.
 * setEnabled keeps that rule when the whole panel is switched on or off.
 */
package rentarel.ssi.dtrek.index;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JSigma extends JValidatingPanel {
	private final JRadioButton sigmaRadio=new JRadioButton("Sigma:"), 
			fractionRadio=new JRadioButton("Fraction of reflections:");
	/**
	 * Both editors are built with this panel's warningSupport and are keyed by the Index property
	 * names they edit.
	 */
	private final PropertyEditor sigma=StepPropertyEditorFactory.createComponent("sigma", warningSupport),
			fraction=StepPropertyEditorFactory.createComponent("fractionReflnsToUse", warningSupport);
	private final Component sigmaComponent=sigma.getCustomEditor(), fractionComponent=fraction.getCustomEditor();
	private Index index;
	
	public JSigma() {
		ButtonGroup group=new ButtonGroup();
		group.add(sigmaRadio);
		group.add(fractionRadio);
		sigmaRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				radioChanged();
			}
		});
		fractionRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				radioChanged();
			}
		});
		
		// Column 1 holds the radios at their preferred width and column 3 gives the editors the
		// remaining width. Rows 1 and 3 are separated by a 5-pixel gap.
		setLayout( new TableLayout(new double[][] {
				{0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
				{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0}
		}));
		add(sigmaRadio, "1 1 l c");
		add(sigmaComponent, "3 1 f c");
		add(fractionRadio, "1 3 l c");
		add(fractionComponent, "3 3 f c");
	}
	
	protected void setStep(Index index) {
		this.index=index;
		if (index.getSigmaCutoffType()==SigmaCutoffType.MIN_SIGMA) {
			sigmaRadio.setSelected(true);
		}
		else {
			fractionRadio.setSelected(true);
		}
		// Both editors receive the Index itself rather than a single value.
		sigma.setValue(index);
		fraction.setValue(index);
		updateEnabled();
	}
	
	private void radioChanged() {
		updateEnabled();
		if (sigmaRadio.isSelected()) {
			// The two constants are single shared instances, so the stored type can be compared by
			// identity, as setStep does.
			index.setSigmaCutoffType(SigmaCutoffType.MIN_SIGMA);
		}
		else {
			index.setSigmaCutoffType(SigmaCutoffType.FRACTION_REFLNS);
		}
	}
	
	private void updateEnabled() {
		sigmaComponent.setEnabled(sigmaRadio.isSelected());
		fractionComponent.setEnabled(fractionRadio.isSelected());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		sigmaRadio.setEnabled(enabled);
		fractionRadio.setEnabled(enabled);
		// Enabling the panel does not blindly enable both editors; the editor of the unselected
		// radio stays disabled.
		sigmaComponent.setEnabled(enabled&&sigmaRadio.isSelected());
		fractionComponent.setEnabled(enabled&&fractionRadio.isSelected());
	}
}

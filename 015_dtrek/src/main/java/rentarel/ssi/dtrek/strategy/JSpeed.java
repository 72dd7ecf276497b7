/*
 * Maps a Strategy step's scale factor onto three speed choices. setStep buckets the stored value
 * (up to 0.3, up to 0.6, above) into a radio button, and a click writes the matching value 0.3,
 * 0.6 or 1 back to the step through update.
 */
package rentarel.ssi.dtrek.strategy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;

public class JSpeed extends JValidatingPanel {
	private final JRadioButton veryFast = new JRadioButton("Very fast");
	private final JRadioButton fast = new JRadioButton("Fast");
	private final JRadioButton accurate = new JRadioButton("Accurate");
	/**
	 * Set by setStep; update writes through it, so setStep must run before any click.
	 */
	private Strategy strategy;
	
	public JSpeed() {
		veryFast.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		fast.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		accurate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		
		ButtonGroup bGrp = new ButtonGroup();
		bGrp.add(veryFast);
		bGrp.add(fast);
		bGrp.add(accurate);
		
		setLayout(new TableLayout(new double[][] {
				{ 0, TableLayout.FILL, 0 },
				{ 0, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 0 }
			}));
		this.add(veryFast, "1 1");
		this.add(fast, "1 3");
		this.add(accurate, "1 5");
	}
	
	protected void setStep(Strategy step) {
		this.strategy = step;
		double scale = step.getScaleFactor();
		// Example: a stored 0.45 selects Fast, 0.3 itself is Very fast and 0.61 is Accurate; the
		// stored value stays unchanged until the user clicks, because setSelected fires no action
		// event.
		if(scale <= .3)
			veryFast.setSelected(true);
		else if(scale <= .6)
			fast.setSelected(true);
		else
			accurate.setSelected(true);
	}
	
	/**
	 * Runs after the click has moved the group's selection, so it reads the new choice.
	 */
	private void update() {
		if(veryFast.isSelected())
			strategy.setScaleFactor(0.3);
		else if(fast.isSelected())
			strategy.setScaleFactor(0.6);
		else
			strategy.setScaleFactor(1);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		this.veryFast.setEnabled(enabled);
		this.fast.setEnabled(enabled);
		this.accurate.setEnabled(enabled);
	}
}

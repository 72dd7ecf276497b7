package rentarel.ssi.core.wizard;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JHeadingPanel;

/**
 * One screen of a wizard. Its model calls finish when the wizard is finished, revert when it is
 * cancelled and reset when it starts over; the wizard calls activated and deactivated as the
 * screen is shown and left.
 */
public class WizardScreen extends JPanel {
	private Object context;
	private WizardModel wizardModel;

	public WizardScreen() {
		super();
	}

	public WizardScreen(LayoutManager layout) {
		super(layout);
	}

	public String getTitle() {
		return "";
	}

	/**
	 * @return true if the screen takes all the width it is given
	 */
	public boolean isFillHorizontal() {
		return true;
	}

	/**
	 * @return true if the screen takes all the height it is given
	 */
	public boolean isFillVertical() {
		return true;
	}

	public void activated() {
	}

	public void deactivated() {
	}

	/**
	 * Commits what the user entered.
	 */
	protected void finish() {
	}

	/**
	 * Sets the screen back to its starting state.
	 */
	protected void reset() {
	}

	/**
	 * Drops what the user entered.
	 */
	protected void revert() {
	}

	public Object getContext() {
		return context;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public WizardModel getWizardModel() {
		return wizardModel;
	}

	public void setWizardModel(WizardModel wizardModel) {
		this.wizardModel = wizardModel;
	}

	/**
	 * @return the heading shown over the screen
	 */
	public JComponent getTitlePanel() {
		return new JHeadingPanel(getTitle());
	}

	/**
	 * Called when the wizard showing this screen is finished or cancelled.
	 */
	public void wizardEvent(WizardEvent event) {
	}
}

package rentarel.ssi.core.swing;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.wizard.WizardScreen;

/**
 * An extension of WizardScreen that validates its input via a WarningSupport object.
 */
public abstract class JValidatingWizardScreen extends WizardScreen {
	/**
	 * Keeps Next enabled exactly while the warning support has no errors, but only between
	 * activated() and deactivated().
	 */
	private final ChangeListener wsListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			getWizardModel().setNextEnabled(!getWarningSupport().hasErrors());
			
		}
	};
	
	/**
	 * Adding a listener fires nothing, so Next is set from the current state at once.
	 * getWarningSupport must return the same object here and in deactivated() for the removal to
	 * work.
	 */
	public void activated() {
		WarningSupport warningSupport = getWarningSupport();
		warningSupport.addChangeListener(wsListener);
		getWizardModel().setNextEnabled(!warningSupport.hasErrors());
	}
	
	public void deactivated() {
		getWarningSupport().removeChangeListener(wsListener);
	}
	
	protected abstract WarningSupport getWarningSupport();
	
	/**
	 * Return a JHeadingPanel for this screen. The heading panel will be created with
	 * the title retrieved from <code>getTitle()</code> and the warning support retrieved
	 * from <code>getWarningSupport()</code>
	 * 
	 * @return The JHeadingPanel for this screen.
	 * @see JView#getTitle()
	 * @see WarningSupport
	 */
	public JComponent getTitlePanel() {
		return new JHeadingPanel(getTitle(), getWarningSupport());
	}

}

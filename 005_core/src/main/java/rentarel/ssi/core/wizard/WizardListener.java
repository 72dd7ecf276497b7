package rentarel.ssi.core.wizard;

import java.util.EventListener;

/**
 * Listens for a wizard to be finished or cancelled.
 */
public interface WizardListener extends EventListener {
	public void wizardEvent(WizardEvent event);
}

/*
 * Holds the state that wizard models share: a PropertyChangeSupport that subclasses fire through,
 * a context object kept only for getContext, and the Next-enabled flag, which fires "nextEnabled"
 * when it changes.
 */
package rentarel.ssi.core.wizard;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Keeps the context, the listeners and whether Next is enabled.
 */
public abstract class AbstractWizardModel implements WizardModel {
	protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	private Object context;

	private boolean nextEnabled = true;

	public boolean isNextEnabled() {
		return nextEnabled;
	}

	public void setNextEnabled(boolean enabled) {
		boolean old = nextEnabled;
		nextEnabled = enabled;
		// PropertyChangeSupport sends no event when the old and new values are equal, so setting
		// the same value again is silent.
		pcs.firePropertyChange("nextEnabled", old, enabled);
	}

	public boolean isPrevEnabled() {
		// Going back is allowed unless a subclass overrides this.
		return true;
	}

	public Object getContext() {
		return context;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
}

package rentarel.ssi.core.wizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.NoSuchElementException;

/**
 * A wizard model made of other wizard models, walked one after another. Subclasses say which
 * model comes first, next and before; this class walks the screens of the current one.
 */
public abstract class AbstractCompositeWizardModel extends AbstractWizardModel {
	private WizardModel cur = null;

	/** hands the events of the current model on as this model's own */
	private final PropertyChangeListener curListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			pcs.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}
	};

	/**
	 * @param previousModel the current model, or null before the first
	 */
	protected abstract boolean hasNextModel(WizardModel previousModel);

	protected abstract WizardModel getNextModel(WizardModel previousModel);

	protected abstract boolean hasPrevModel(WizardModel currentModel);

	protected abstract WizardModel getPrevModel(WizardModel currentModel);

	protected abstract WizardModel getFirstModel();

	protected abstract void resetModels();

	private WizardModel getCur() {
		if (cur == null) {
			setCur(getFirstModel());
		}
		return cur;
	}

	private void setCur(WizardModel model) {
		WizardScreen old = null;
		if (cur != null) {
			cur.removePropertyChangeListener(curListener);
			old = cur.getCurrentScreen();
		}
		cur = model;
		cur.addPropertyChangeListener(curListener);
		if (old != null) {
			pcs.firePropertyChange("currentScreen", old, cur.getCurrentScreen());
		}
	}

	public boolean hasNext() {
		return getCur().hasNext() || hasNextModel(getCur());
	}

	public boolean hasPrev() {
		return getCur().hasPrev() || hasPrevModel(getCur());
	}

	public void next() throws NoSuchElementException {
		if (getCur().hasNext()) {
			getCur().next();
		} else if (hasNextModel(getCur())) {
			setCur(getNextModel(getCur()));
		} else {
			throw new NoSuchElementException();
		}
	}

	public void prev() throws NoSuchElementException {
		if (getCur().hasPrev()) {
			getCur().prev();
		} else if (hasPrevModel(getCur())) {
			setCur(getPrevModel(getCur()));
		} else {
			throw new NoSuchElementException();
		}
	}

	public boolean isNextEnabled() {
		return getCur().isNextEnabled();
	}

	public void setNextEnabled(boolean enabled) {
		getCur().setNextEnabled(enabled);
	}

	public boolean isPrevEnabled() {
		return getCur().isPrevEnabled();
	}

	public WizardScreen getCurrentScreen() throws NoSuchElementException {
		return getCur().getCurrentScreen();
	}

	/**
	 * Resets the models and goes back to the first.
	 */
	public void reset() {
		resetModels();
		setCur(getFirstModel());
	}
}

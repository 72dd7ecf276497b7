package rentarel.ssi.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclParams;

/**
 * A command model that keeps its values in TclParams and tells listeners of changes.
 */
public abstract class AbstractCommandModel implements CommandModel {
	protected final TclParams params = new TclParams();

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * @return the value of key, or null if the key is not set
	 */
	public Object get(String key) {
		try {
			return params.getObject(key);
		} catch (KeyNotFoundException e) {
			return null;
		}
	}

	/**
	 * Copies all values of the given params into this model.
	 */
	public void putAll(TclParams params) {
		this.params.putAll(params);
		firePropertyChange(null, null, null);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
}

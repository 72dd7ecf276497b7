package rentarel.ssi.corex.recipe;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;

/**
 * A boolean value that notifies its change listeners when the value changes. RecipeContext keeps
 * the recipe-modified flag in one.
 */
public class MutableBoolean {
	private boolean value = false;
	private final ListenerList listeners = new ListenerList();

	public synchronized boolean getValue() {
		return value;
	}

	/**
	 * Listeners are notified only when the value actually changes.
	 */
	public void setValue(boolean newValue) {
		synchronized (this) {
			if (value == newValue) {
				return;
			}
			value = newValue;
		}
		EventListener[] l = listeners.getListenerList();
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < l.length; i++) {
			((ChangeListener) l[i]).stateChanged(e);
		}
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}

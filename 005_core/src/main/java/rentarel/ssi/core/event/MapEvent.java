package rentarel.ssi.core.event;

import java.util.EventObject;

/**
 * Tells a MapListener which key was added, changed or removed, with its old and new values.
 */
public class MapEvent extends EventObject {
	private final Object key;
	private final Object oldValue;
	private final Object newValue;

	public MapEvent(Object source, Object key, Object oldValue, Object newValue) {
		super(source);
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getKey() {
		return key;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}

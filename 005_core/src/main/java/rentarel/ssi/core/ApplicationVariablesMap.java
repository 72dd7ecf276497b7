package rentarel.ssi.core;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.core.event.MapListener;
import rentarel.ssi.core.util.WeakListenerList;

/**
 * The variables shared by the whole application, such as ${SAMPLE_IMAGE_DIR}. Listeners are told
 * of each put and remove, either for one key or for all keys.
 */
public class ApplicationVariablesMap extends AbstractMap {
	private static final ApplicationVariablesMap INSTANCE = new ApplicationVariablesMap();

	private final Map map = Collections.synchronizedMap(new HashMap());

	private final WeakListenerList listeners = new WeakListenerList();

	/** key -> WeakListenerList of the listeners of that key */
	private final Map keyListeners = new HashMap();

	public static ApplicationVariablesMap instance() {
		return INSTANCE;
	}

	private ApplicationVariablesMap() {
	}

	public Set entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public Object put(Object key, Object value) {
		boolean existed;
		Object old;
		synchronized (map) {
			existed = map.containsKey(key);
			old = map.put(key, value);
		}
		MapEvent event = new MapEvent(this, key, old, value);
		EventListener[] list = getListeners(key);
		for (int i = 0; i < list.length; i++) {
			if (existed) {
				((MapListener) list[i]).valueChanged(event);
			} else {
				((MapListener) list[i]).keyAdded(event);
			}
		}
		return old;
	}

	public Object remove(Object key) {
		boolean existed;
		Object old;
		synchronized (map) {
			existed = map.containsKey(key);
			old = map.remove(key);
		}
		if (existed) {
			MapEvent event = new MapEvent(this, key, old, null);
			EventListener[] list = getListeners(key);
			for (int i = 0; i < list.length; i++) {
				((MapListener) list[i]).keyRemoved(event);
			}
		}
		return old;
	}

	/**
	 * Adds a listener of one key; it is held strongly.
	 */
	public synchronized void addMapListener(Object key, MapListener listener) {
		WeakListenerList list = (WeakListenerList) keyListeners.get(key);
		if (list == null) {
			list = new WeakListenerList();
			keyListeners.put(key, list);
		}
		list.add(listener);
	}

	/**
	 * Adds a listener of all keys; it is held weakly, so it goes when its owner goes.
	 */
	public void addMapListenerWeak(MapListener listener) {
		listeners.addWeak(listener);
	}

	private synchronized EventListener[] getListeners(Object key) {
		EventListener[] all = listeners.getListenerList();
		WeakListenerList list = (WeakListenerList) keyListeners.get(key);
		if (list == null) {
			return all;
		}
		EventListener[] forKey = list.getListenerList();
		EventListener[] result = new EventListener[all.length + forKey.length];
		System.arraycopy(all, 0, result, 0, all.length);
		System.arraycopy(forKey, 0, result, all.length, forKey.length);
		return result;
	}
}

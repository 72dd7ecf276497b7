package rentarel.ssi.corex.recipe;

import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.core.event.MapListener;
import rentarel.ssi.core.util.ListenerList;

/**
 *  This class provides a Map of step property overrides whose values may
 *  reference recipe variables.
 */

public class StepOverrides implements Map {

	// The lock
	private final Object lock;

	// The map contains string keys and variable values.
	private final Map map;

	// The recipe variables.
	private final RecipeVariables recipeVariables;

	// The map listeners.
	private final ListenerList listeners = new ListenerList();

	/**
	 *  Constructor.
	 */
	public StepOverrides(final RecipeVariables recipeVariables) {
		map = new HashMap();
		this.recipeVariables = recipeVariables;
		// The lock is shared with the recipe variables, so overrides and variables change under
		// one monitor. recipeVariables must not be null.
		lock = recipeVariables.getLock();
	}


	/**
	 *  Constructor.
	 */
	public StepOverrides(final Map map, final RecipeVariables recipeVariables) {
		// The given map is used as is, so later outside changes to it bypass the reference
		// counting and the events.
		this.map = map;
		this.recipeVariables = recipeVariables;
		lock = recipeVariables.getLock();

		// Tag the recipe variables as having a reference.
		final Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry entry = (Map.Entry)iter.next();
			// Values must be non-null. Their text is scanned for variable names, and each name
			// found registers this map as a referrer.
			final String text = entry.getValue().toString();
			final String[] variables = StepPropertySupport.getVariableNames(text);
			for (int ii = 0; ii < variables.length; ii++) {
				recipeVariables.addReference(variables[ii], this);
			}
		}
	}


	/**
	 *  Returns the lock.
	 */
	public Object getLock() {
		return lock;
	}


	/**
	 *  Returns the collection of recipe variables.
	 */
	public Map getRecipeVariables() {
		return recipeVariables;
	}


	/**
	 *  Returns the map of overrides; the encoder writes it as the first constructor argument.
	 */
	public Map getMap() {
		return map;
	}


	/**
	 *  Returns the size of the map.
	 */
	@Override
	public int size() {
		// The size and containment queries take no lock.
		return map.size();
	}


	/**
	 *  Clear the map.
	 */
	@Override
	public void clear() {
		synchronized (lock) {
			final Object[] keys = map.keySet().toArray();
			for (int ii = 0; ii < keys.length; ii++) {
				remove(keys[ii]);
			}
			map.clear();
		}
	}


	/**
	 *  Returns true if the map is empty.
	 */
	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}


	/**
	 *  Contains key.
	 */
	@Override
	public boolean containsKey(final Object key) {
		return map.containsKey(key);
	}


	/**
	 *  Contains value.
	 */
	@Override
	public boolean containsValue(final Object value) {
		return map.containsValue(value);
	}


	/**
	 *  Get values.
	 */
	@Override
	public Collection values() {
		synchronized (lock) {
			// Returns the live view. The lock covers only this call, so callers iterating it must
			// hold getLock() themselves. The same holds for entrySet and keySet.
			return map.values();
		}
	}


	/**
	 *  Put all the data.
	 */
	@Override
	public void putAll(final Map t) {
		synchronized (lock) {
			final Iterator iter = t.entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry entry = (Map.Entry)iter.next();
				put(entry.getKey(), entry.getValue());
			}
		}
	}


	/**
	 *  Returns the entry set.
	 */
	@Override
	public Set entrySet() {
		synchronized (lock) {
			return map.entrySet();
		}
	}


	/**
	 *  Returns the key set.
	 */
	@Override
	public Set keySet() {
		synchronized (lock) {
			return map.keySet();
		}
	}


	/**
	 *  Get the value.
	 */
	@Override
	public Object get(final Object key) {
		synchronized (lock) {
			return map.get(key);
		}
	}


	/**
	 *  Removes the key and associated data.
	 */
	@Override
	public Object remove(final Object key) {
		Object value;
		synchronized (lock) {
			if (map.containsKey(key)) {
				value = map.remove(key);
				// Stored values must be non-null here too. The old value's variable references are
				// released before listeners hear of the removal.
				final String text = value.toString();
				final String[] variables = StepPropertySupport.getVariableNames(text);
				for (int ii = 0; ii < variables.length; ii++) {
					recipeVariables.removeReference(variables[ii], this);
				}
				fireKeyRemoved(key, value);
			}
			else {
				value = null;
			}
		}
		return value;
	}


	/**
	 *  Put the key and associated data.
	 */
	@Override
	public Object put(final Object key, final Object value) {
		final Object result;

		synchronized (lock) {
			final boolean contains = map.containsKey(key);
			Object oldValue = null;
			if (contains) {
				// The lock is re-entrant, so get and remove can take it again. remove() releases
				// the old value's references first, so a variable used by both old and new value
				// ends with one reference. A replaced key fires keyRemoved and then valueChanged.
				oldValue = get(key);
				remove(key);
			}
			// The map is already updated before toString() below; a null value fails after the
			// insert.
			map.put(key, value);
			result = oldValue;

			// Tag the recipe variables as having a reference.
			final String text = value.toString();
			final String[] variables = StepPropertySupport.getVariableNames(text);
			for (int ii = 0; ii < variables.length; ii++) {
				recipeVariables.addReference(variables[ii], this);
			}

			// Fire the updates.
			if (contains) {
				fireValueChanged(key, oldValue, value);
			}
			else {
				fireKeyAdded(key, value);
			}
		}
		return result;
	}


	/**
	 *  Returns true if the class is equal to this one.
	 */
	@Override
	public boolean equals(final Object obj) {
		// Make sure we are an instance of this class.
		if (obj instanceof StepOverrides == false) {
			return false;
		}
		final StepOverrides overrides = (StepOverrides)obj;
		return map.equals(overrides.map) && recipeVariables.equals(overrides.recipeVariables);
	}


	/**
	 *  Returns the hash code.
	 */
	@Override
	public int hashCode() {
		return map.hashCode();
	}


	/**
	 *  Returns the string representation.
	 */
	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer("StepOverrides:\n");
		synchronized (lock) {
			final Iterator iter = entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry entry = (Map.Entry)iter.next();
				buf.append("\t" + entry.toString() + "\n");
			}
		}
		return buf.toString();
	}


	/**
	 *  Add a map listener.
	 */
	public void addMapListener(final MapListener listener) {
		listeners.add(listener);
	}

	/**
	 *  Remove a map listener.
	 */
	public void removeMapListener(final MapListener listener) {
		listeners.remove(listener);
	}

	/**
	 *  Fire a key added event.
	 */
	protected void fireKeyAdded(final Object key, final Object value) {
		// Listeners run on the caller's thread. From put and remove they run while the shared lock
		// is held.
		final EventListener[] l = listeners.getListenerList();
		final MapEvent event = new MapEvent(this, key, null, value);
		for (int ii = 0; ii < l.length; ii++) {
			((MapListener)l[ii]).keyAdded(event);
		}
	}

	/**
	 *  Fire a key removed event.
	 */
	protected void fireKeyRemoved(final Object key, final Object value) {
		final EventListener[] l = listeners.getListenerList();
		final MapEvent event = new MapEvent(this, key, value, null);
		for (int ii = 0; ii < l.length; ii++) {
			((MapListener)l[ii]).keyRemoved(event);
		}
	}

	/**
	 *  Fire a value changed event.
	 */
	protected void fireValueChanged(final Object key, final Object oldValue, final Object newValue) {
		final EventListener[] l = listeners.getListenerList();
		final MapEvent event = new MapEvent(this, key, oldValue, newValue);
		for (int ii = 0; ii < l.length; ii++) {
			((MapListener)l[ii]).valueChanged(event);
		}
	}
}

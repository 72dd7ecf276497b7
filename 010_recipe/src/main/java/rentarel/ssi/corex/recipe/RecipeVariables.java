/*
 * Holds a recipe's own variables in a local map and lays the application-wide variables over it
 * for reading, so lookups, sizes and the key, value and entry views cover both, while only local
 * entries can be written or removed. Every read and write of the maps runs under one private lock
 * object, which callers can also take through getLock to group several calls. Changes to local
 * entries, changes forwarded from the global map, and changes to the per-key list of step
 * overrides that refer to a variable all reach RecipeVariablesListener instances as MapEvents.
 */
package rentarel.ssi.corex.recipe;

import java.beans.XMLEncoder;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import rentarel.ssi.core.ApplicationVariablesMap;
import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.core.event.MapListener;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.recipe.event.RecipeVariablesListener;

/**
 * The RecipeVariables class is a Map object that provides access to user-defined key/value pairs used within a recipe.
 * The values provided here can be used as a source to step overrides.  The RecipeVariables also
 * provides read-only access to the global variables held in the ApplicationVariablesMap.
 */
public class RecipeVariables implements Map {
    /**
     * Guards map and referenceMap; getLock hands it out so a caller can make several calls as one
     * step.
     */
    private final Object lock;
    /**
     * Local variables; the only entries that put, remove, clear and equals act on.
     */
    private final Map map;
    private final ApplicationVariablesMap globalMap;
    /**
     * Maps a variable key to a LinkedList of the StepOverrides that refer to it; the entry is
     * dropped once its list becomes empty.
     */
    private final Map referenceMap;
    /**
     * Re-fires each global-variable event to this object's listeners with the same key and values,
     * so they see global changes too; these events are fired without taking the lock.
     */
    private final MapListener globalVariableListener = new MapListener() {
        public void keyAdded( MapEvent e ) {
            fireKeyAdded(e.getKey(),e.getNewValue());
        }
    
        public void valueChanged( MapEvent e ) {
            fireValueChanged(e.getKey(),e.getOldValue(),e.getNewValue());
        }
    
        public void keyRemoved( MapEvent e ) {
            fireKeyRemoved(e.getKey(),e.getOldValue());
        }
    };
    
    /**
     * Listeners added through addMapListener; each fire method reads a snapshot array of them.
     */
    private final ListenerList listeners;
    
    /**
     * Writes a map holding one local variable as XML to standard output, using the delegate from
     * RecipeVariablesBeanInfo, then ends the process.
     */
    public static void main(String[] args) {
        RecipeVariables m1 = new RecipeVariables();
        m1.put("poet","Edgar Allen Poe");
        XMLEncoder e = new XMLEncoder(System.out);
        e.writeObject(m1);
        e.close();
        System.exit(0);
    }
    
    public RecipeVariables() {
        this(new java.util.HashMap());
    }
    
    public RecipeVariables( Map map ) {
        this(map, new java.util.HashMap());
    }

    /**
     * Registers the global listener last, after every field is set, so a forwarded event finds the
     * listener list already in place.
     */
    private RecipeVariables( Map map, Map variableReferenceMap ) {
        this.lock = new Object();
        this.globalMap = ApplicationVariablesMap.instance();
        this.listeners = new ListenerList();
        this.map = map;
        this.referenceMap = variableReferenceMap;
        globalMap.addMapListenerWeak(globalVariableListener);
    }
    
    /**
     * Appends o to the key's list, creating the list on first use; adding the same overrides twice
     * keeps two entries, and each needs its own removeReference call.
     */
    public void addReference( Object key, StepOverrides o ) {
        synchronized(lock) {
            LinkedList l = (LinkedList)referenceMap.get(key);
            if ( l == null ) {
                l = new LinkedList();
                referenceMap.put(key,l);
            }
            l.add(o);
            fireKeyReferenceChange(key);
        }
    }
    
    /**
     * Removes one occurrence of o; the reference-change event is fired even when the key had no
     * list.
     */
    public void removeReference( Object key, StepOverrides o ) {
        synchronized(lock) {
            LinkedList l = (LinkedList)referenceMap.get(key);
            if ( l != null ) {
                l.remove(o);
                if ( l.size() == 0 ) {
                    referenceMap.remove(key);
                }
            }
            fireKeyReferenceChange(key);
        }
    }
    
    /**
     * True for a key that any step refers to, and also for any global key, since global keys can
     * be neither added nor changed here.
     */
    public boolean keyIsReferenced( String key ) {
        synchronized(lock) {
            return referenceMap.containsKey(key) ||
                    globalMap.containsKey(key);
        }
    }
    
    /**
     * Only local keys are editable; a global key reads through get, but put rejects it.
     */
    public boolean isEditable( Object key ) {
        synchronized(lock){ return map.containsKey(key);}
    }
    
    public Object getLock() {
        return lock;
    }
    
    /**
     * Sum of the local and global sizes; put keeps a key out of the local map while it is global.
     */
    public int size() {
        synchronized(lock){ return map.size()+globalMap.size();}
    }
    
    /**
     * Empties only the local variables and fires no events; global variables and references stay.
     */
    public void clear() {
        synchronized(lock){ map.clear();}
    }
    
    public boolean isEmpty() {
        synchronized(lock){ return map.isEmpty() && globalMap.isEmpty();}
    }
    
    public boolean containsKey(Object key) {
        synchronized(lock){ return map.containsKey(key) || globalMap.containsKey(key);}
    }
    
    public boolean containsValue(Object value) {
        synchronized(lock){ return map.containsValue(value) || globalMap.containsValue(value);}
    }
    
    /**
     * Returns a new HashSet, so equal values under different keys count once: local entries a=x
     * and b=x give the single element x. Changes to the result are not written back.
     */
    public Collection values() {
        synchronized(lock) { 
            HashSet s = new HashSet(map.values());
            s.addAll(globalMap.values());
            return s;
        }
    }
    
    /**
     * Overrides values in current Map with values in parameter m.
     */
    public void putAll(Map m) {
        // Each entry goes through put, so events fire per entry; a null value or a global key
        // throws partway, leaving the earlier entries stored.
        synchronized( lock ) {
            Iterator i = m.entrySet().iterator();
            while ( i.hasNext() ) {
                Map.Entry e = (Map.Entry)i.next();
                put(e.getKey(),e.getValue());
            }
        }
    }
    
    /**
     * Adds the values in parameter m whose keys do not already exist in the current Map.
     */
    public void putAllNoOverride(Map m) {
        synchronized( lock ) {
            Iterator i = m.entrySet().iterator();
            while ( i.hasNext() ) {
                Map.Entry e = (Map.Entry)i.next();
                // containsKey also checks global keys, so global entries in m are skipped instead
                // of making put throw.
                if ( !containsKey(e.getKey()) ) {
                    put(e.getKey(),e.getValue());
                }
            }
        }
    }
    
    /**
     * Snapshot set built under the lock; adding or removing elements does not change the
     * variables.
     */
    public Set entrySet() {
        synchronized(lock){ 
            HashSet s = new HashSet(map.entrySet());
            s.addAll(globalMap.entrySet());
            return s;
        }
    }
    
    public Set keySet() {
        synchronized(lock){ 
            HashSet s = new HashSet(map.keySet());
            s.addAll(globalMap.keySet());
            return s;
        }
    }
    
    public Object get(Object key) {
        synchronized(lock){
            // The local map is checked first, but since put rejects keys that are already global,
            // the global map answers only when no local entry exists.
            if (map.containsKey(key)) { return map.get(key);}
            else return globalMap.get(key);
        }
    }
    
    /**
     * Removes only local entries and fires keyRemoved with the old value, which is null when the
     * key had no local entry.
     */
    public Object remove(Object key) {
        synchronized(lock){ 
            Object o = map.remove(key);
            fireKeyRemoved(key, o);
            return o;
        }
    }
    
    /**
     * Maps the specified key to the specified value.  Null values and keys that belong to the
     * global variables are rejected.
     */
    public Object put(Object key, Object value) throws RecipeVariablesException {
        synchronized (lock) {
            // Null values are rejected, so a null from map.put below means the key was new.
            if ( value == null ) { throw new IllegalArgumentException(); }
            if ( globalMap.containsKey(key) ) { throw new IllegalArgumentException("Key "+key+" already belongs in the global variable list.  It cannot be added or modified.");}
            Object o = map.put(key, value);
            // A new key fires keyAdded; replacing a value fires valueChanged with the old and new
            // values. Listeners run while the lock is held.
            if ( o == null ) {
                fireKeyAdded(key, value);
            } else {
                fireValueChanged(key, o, value);
            }
            return o;
        }
    }
    
    public void addMapListener(RecipeVariablesListener l) {
        listeners.add(l);
    }
    
    public void removeMapListener(RecipeVariablesListener l) {
        listeners.remove(l);
    }
    
    protected void fireKeyAdded( Object key, Object newValue ) {
        // Each fire method takes a snapshot array and builds one event shared by all listeners;
        // every entry is cast to RecipeVariablesListener, the type addMapListener accepts.
        EventListener[] all = listeners.getListenerList();
        MapEvent e = new MapEvent(this,key,null,newValue);
        for( int i=0; i<all.length; i++ ) {
            ((RecipeVariablesListener)all[i]).keyAdded(e);
        }
    }
    
    protected void fireKeyRemoved( Object key, Object oldValue ) {
        EventListener[] all = listeners.getListenerList();
        MapEvent e = new MapEvent(this,key,oldValue,null);
        for( int i=0; i<all.length; i++ ) {
            ((RecipeVariablesListener)all[i]).keyRemoved(e);
        }
    }
    
    protected void fireValueChanged( Object key, Object oldValue, Object newValue ) {
        EventListener[] all = listeners.getListenerList();
        MapEvent e = new MapEvent(this,key,oldValue,newValue);
        for( int i=0; i<all.length; i++ ) {
            ((RecipeVariablesListener)all[i]).valueChanged(e);
        }
    }
    
    protected void fireKeyReferenceChange( Object key ) {
        EventListener[] all = listeners.getListenerList();
        // Carries only the key; old and new values are null because the variable's value did not
        // change.
        MapEvent e = new MapEvent(this,key,null,null);
        for( int i=0; i<all.length; i++ ) {
            ((RecipeVariablesListener)all[i]).keyReferenceChange(e);
        }
    }
    
    /**
     * Compares local entries only; global variables, references and listeners are ignored, and
     * hashCode uses the same local map.
     */
    public boolean equals( Object o ) {
        if ( !(o instanceof RecipeVariables) ) { return false; }
        RecipeVariables rv = (RecipeVariables)o;
        return map.equals(rv.map);
    }
    
    public int hashCode() {
        int hash = 17;
        hash = hash*37 + map.hashCode();
        return hash;
    }
    
    public String toString() {
        // One tab-indented key=value line per entry, local and global, in HashSet order.
        StringBuffer s = new StringBuffer("RecipeVariables:\n");
        Iterator i = entrySet().iterator();
        while( i.hasNext() ) {
            Map.Entry me = (Map.Entry)i.next();
            s.append("\t"+me.toString()+"\n");
        }
        return s.toString();
    }
}

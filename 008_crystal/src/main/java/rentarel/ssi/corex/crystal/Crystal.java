/*
 * Keeps a unit cell and a space group in a synchronized string-keyed map and reports each change
 * through PropertyChangeSupport, so editors such as JUnitCell and JSpaceGroup can listen on
 * CELL_PROPERTY or SPACEGROUP_PROPERTY. The typed setters reject null and store through put, which
 * fires an event carrying the old and new value, and the getters cast the stored object back. The
 * no-argument constructor seeds a new UnitCell and space group number 1.
 */
package rentarel.ssi.corex.crystal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * A crystal structure, holding a unit cell and a spacegroup as
 * properties that notify listeners when they change.
 */
public class Crystal {
    
    public static final String CELL_PROPERTY = "cell";
    public static final String SPACEGROUP_PROPERTY = "spacegroup";
        
    /**
     * Any key may be stored through put, but getUnitCell and getSpaceGroup cast what is under
     * their keys, so putting another type under "cell" or "spacegroup" makes those getters throw
     * ClassCastException.
     */
    private final Map properties = new HashMap();
    
    private final PropertyChangeSupport pcs;
    
    public Crystal()
    { 
        // pcs has to be assigned before the setters run, because put fires its event through it.
        pcs = new PropertyChangeSupport(this);
        setUnitCell(new UnitCell());
        setSpaceGroup(SpaceGroup.valueOf(1));
    }
    /**
     * 
     * @param unitCell non-null
     * @param spaceGroup non-null
     */
    public Crystal(UnitCell unitCell, SpaceGroup spaceGroup)
    {
        pcs = new PropertyChangeSupport(this);
        setUnitCell(unitCell);
        setSpaceGroup(spaceGroup);
    }
    
    public synchronized void put(String key, Object val)
    {
        // The old value is read before it is overwritten so the event can carry it.
        // PropertyChangeSupport skips the event when old and new are equal and non-null, so
        // storing an equal value notifies nobody. Listeners run inside this synchronized method,
        // while the lock on this Crystal is held.
        Object old = properties.get(key);
        properties.put(key, val);
        firePropertyChange(key, old, val);
    }
    
    public synchronized Object get(String key)
    {
        return properties.get(key);
    }
        
    public UnitCell getUnitCell()
    {
        return (UnitCell)get(CELL_PROPERTY);
    }
    /**
     * Set the unit cell.  Cannot be null.
     * @param unitCell
     */
    public void setUnitCell(UnitCell unitCell)
    {
        // Null is rejected because getUnitCell's callers, such as JUnitCell, read the cell without
        // a null check.
        if (unitCell == null) throw new IllegalArgumentException();
        put(CELL_PROPERTY, unitCell);
    }
    
    public SpaceGroup getSpaceGroup()
    {
        return (SpaceGroup)get(SPACEGROUP_PROPERTY);
    }
    
    public void setSpaceGroup(SpaceGroup spaceGroup)
    { 
        if (spaceGroup == null) throw new IllegalArgumentException();
        put(SPACEGROUP_PROPERTY, spaceGroup);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener l)
    { pcs.addPropertyChangeListener(l); }
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l)
    { pcs.addPropertyChangeListener(propertyName, l); }
    
    public void removePropertyChangeListener(PropertyChangeListener l)
    { pcs.removePropertyChangeListener(l); }
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l)
    { pcs.removePropertyChangeListener(propertyName, l); }
    
    protected void firePropertyChange(PropertyChangeEvent evt)
    { pcs.firePropertyChange(evt); }
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    { pcs.firePropertyChange(propertyName, oldValue, newValue); }
    protected void firePropertyChange(String propertyName, int oldValue, int newValue)
    { pcs.firePropertyChange(propertyName, oldValue, newValue); }
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
    { pcs.firePropertyChange(propertyName, oldValue, newValue); }
}

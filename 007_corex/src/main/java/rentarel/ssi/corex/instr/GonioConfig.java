/*
 * Holds a named set of axes indexed two ways: by type, where every axis passed in is kept, and by
 * name, where a later axis with the same name replaces an earlier one after a logged warning.
 * Lookups by type, name, regular expression or movability read these maps, and equality uses the
 * name plus the name-to-axis map.
 */
package rentarel.ssi.corex.instr;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class GonioConfig {

	public GonioConfig(String name, Axis[] axes) {	
		this.name   = name;
		setAxes(axes);
	}

    /**
     * Both maps keep insertion order, so getAxes and getAxisTypes return axes and types in the
     * order first seen. A duplicate name still adds the second axis to its type list, so
     * getAxes(type) then returns both, while getAxes() returns only the later one, in the first
     * one's place.
     */
    private final void setAxes(Axis[] axes) {
    	for (int i = 0; i < axes.length; ++i) {
    		Axis axis = axes[i];
    		List axesOfType = (List) axesByType.get(axis.getType());
    		if (axesOfType == null) {
    			axesOfType = new LinkedList();
    			axesByType.put(axis.getType(), axesOfType);
    		}
    			
    		axesOfType.add(axis);
    		
    		if (axesByName.containsKey(axis.getName())) {
    			LOGGER.warn("Duplicate axes passed into Goniometer.  "
    					+ axis + " will override " + axesByName.get(axis.getName()) + ".");
    		}
    		axesByName.put(axis.getName(),  axis);
    	}
    }

    public String getName() {
    	return name;
    }

    public Axis.Type[] getAxisTypes() {
    	return (Axis.Type[]) axesByType.keySet().toArray(new Axis.Type[axesByType.keySet().size()]);
    }
    
    public Axis[] getAxes(Axis.Type type) {
    	List axesOfType = (List) axesByType.get(type);
		if (axesOfType != null) {
			return (Axis[]) axesOfType.toArray(new Axis[axesOfType.size()]);
		}
		return new Axis[0];
    }

    /**
     * An axis counts as movable when its validator's choices are not fixed; among the validators
     * in Axis, only a MinMaxPositionValidator with equal min and max is fixed.
     */
    public Axis[] getMoveableAxes() {
    	List result = new LinkedList(); 
    	Iterator i = axesByName.keySet().iterator();
    	while (i.hasNext()) {
    		Axis axis = (Axis) axesByName.get(i.next());
    		if (!axis.isFixed()) {
    			result.add(axis);
    		}
    	}
    	return (Axis[]) result.toArray(new Axis[result.size()]);
    }

    public Axis[] getMoveableAxes(Axis.Type t) {
    	List result = new LinkedList(); 
    	Iterator i = axesByName.keySet().iterator();
    	while (i.hasNext()) {
    		Axis axis = (Axis) axesByName.get(i.next());
    		if (!axis.isFixed() &&
    		    axis.getType() == t)   {
    		    
    			result.add(axis);
    		}
    	}
    	return (Axis[]) result.toArray(new Axis[result.size()]);
    }
    
    public Axis[] getAxes() {
    	return (Axis[]) axesByName.values().toArray(new Axis[axesByName.values().size()]);
    }

    public Axis getAxis(String name) {
        return (Axis) axesByName.get(name);
    }
    
    /**
     * Returns the first axis, in insertion order, whose whole name matches p, because
     * Matcher.matches must consume the entire name; returns null if none matches.
     */
    public Axis getAxis(Pattern p) {
    	Axis[] axes = getAxes();
    	for (int i = 0; i < axes.length; ++i) {
			Matcher m = p.matcher(axes[i].getName());
			if (m.matches()) {
				return axes[i];
			}
    	}
    	return null;
    }
    
    public boolean hasAxis(Axis.Type type) {
    	return axesByType.containsKey(type);
    }
    
    public String toString() {
    	return "[Goniometer " + getName() + 
    		": Axes=" + axesByName.values();
    }
    
    public boolean equals(Object o) {
    	if (this == o) return true;
    	if (!(o instanceof GonioConfig)) return false;
    	
    	GonioConfig cfg = (GonioConfig) o;
    	if (!this.name.equals(cfg.name)) return false;
    	// Map equality ignores order, so the same axes given in a different order still compare
    	// equal.
    	if (!this.axesByName.equals(cfg.axesByName)) return false;
    	
    	return true;
    }
    
    public int hashCode() {
    	int hc = 17;
    	hc += 37*name.hashCode();
    	Iterator iter = axesByName.values().iterator();
    	while (iter.hasNext()) {
    		hc += 37 * iter.next().hashCode();
    	}
   
    	return hc;
    }

    private static final Logger LOGGER = Logger.getLogger(GonioConfig.class);
    
    private final String name;
    private final LinkedHashMap axesByType = new LinkedHashMap();
    private final LinkedHashMap axesByName = new LinkedHashMap();
    
}

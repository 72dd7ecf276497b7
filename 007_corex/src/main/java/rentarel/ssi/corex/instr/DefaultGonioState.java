/*
 * Keeps the current AxisPosition of every axis of one GonioConfig in a map keyed by Axis. New
 * positions are checked against each axis's validator, and a property change named after the axis
 * is fired only when a position actually changes. Instances start with every axis set to one
 * shared position, unknown by default, and can also be copied from another GonioState or filled
 * with defaults.
 */
package rentarel.ssi.corex.instr;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultGonioState extends GonioState {
    
    /**
     * Tries position 0 on each axis first; if the validator rejects it, the default choice of the
     * valid choices is parsed from its text. For a MinMaxPositionValidator with min 5 and max 10,
     * 0 is rejected and the default 5 of the infinite choices is used.
     */
    public static GonioState createWithDefaultValues(GonioConfig cfg, Object ref) {
        DefaultGonioState s = new DefaultGonioState(cfg);
        BigDecimal min = new BigDecimal("0");
        Axis[] axes = cfg.getAxes();
        for (int i = 0; i < axes.length; ++i) {
            String why = axes[i].getPositionValidator().getValid(min, ref);
            if (why == null) {
                s.setPosition(axes[i], new AxisPosition(min));
            } else {
                Object choice = axes[i].getPositionValidator().getValidChoices(ref).getDefaultChoice();
                if (choice == null) {
                    throw new IllegalArgumentException("Goniometer configuration does not have a valid default choice");
                }
                s.setPosition(axes[i], new AxisPosition(choice.toString()));
            }            
        }                        
        return s;
    }
    
    public DefaultGonioState(GonioConfig cfg) {
        this(cfg, new AxisPosition(AxisPosition.UNKNOWN));
    }
    
    /**
     * Copies positions axis by axis after the delegated constructor has filled the map; the
     * AxisPosition objects are put in as returned, not recreated.
     */
    public DefaultGonioState(GonioState s) {
        this(s.getGonioConfig(), new AxisPosition(AxisPosition.UNKNOWN));
        Axis[] axes = gonioConfig.getAxes();
        for (int i = 0; i < axes.length; ++i) {
            axisStates.put(axes[i], s.getPosition(axes[i])); 
        }
    }
    
	public DefaultGonioState(GonioConfig gonioConfig, AxisPosition state) {
        this.gonioConfig = gonioConfig;        
		Axis[] axes = gonioConfig.getAxes();
		for (int i = 0; i < axes.length; ++i) {
		    // The same AxisPosition instance is stored under every axis.
		    axisStates.put(axes[i], state);
		}        
	}
      
    public GonioConfig getGonioConfig() {
        return gonioConfig;
    }
    
    public AxisPosition getPosition(Axis axis) {
		if (!axisStates.containsKey(axis)) {
			throw new UnknownHardwareException(axis + " is not a known axis");
		}
        
        return (AxisPosition) axisStates.get(axis);
    }
    
    /**
     * Returns null when the position is acceptable. Positions that are not known skip the
     * validator, so unknown, datuming and moving are accepted on any known axis; this state object
     * is passed to the validator as its reference.
     */
    public String getPositionValid(Axis axis, AxisPosition pos) {
        String why = null;
		if (!axisStates.containsKey(axis)) {
			why = axis + " is not a known axis";
		} else if (pos.isKnown()) {
			why = axis.getPositionValidator().getValid(pos, this);
		    if (why != null) {
		        why = axis + " is not valid: " + why;
		    }
		}	    
		
		return why;
    }
    
	public void setPosition(Axis axis, AxisPosition pos) {
        String why = getPositionValid(axis, pos);
		if (why != null) {
			throw new IllegalArgumentException(why);
		}
        
		// Returning early on an equal position means listeners are only told of real changes;
		// PropertyChangeSupport also drops events whose old and new values are equal.
		AxisPosition oldPos = getPosition(axis);
		if (oldPos.equals(pos)) return;
		
        axisStates.put(axis, pos);
		pcs.firePropertyChange(axis.getName(), oldPos, pos);
    }
    
	/**
	 * Applies each entry through setPosition in the map's iteration order, so an invalid entry
	 * throws part way through and the entries already applied stay set.
	 */
	public void setAxisPositions(Map poss) {
		Iterator iter = poss.keySet().iterator();
		while (iter.hasNext()) {
			Object k = iter.next();
			assert (k instanceof Axis);
			Object v = poss.get(k);
			assert (v instanceof AxisPosition);
            setPosition((Axis) k, (AxisPosition) v);            
		}
	}
    
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        
        if (!(o instanceof DefaultGonioState)) return false;
        DefaultGonioState s = (DefaultGonioState) o;
        if (!gonioConfig.equals(s.gonioConfig)) return false;
        Axis[] axes = gonioConfig.getAxes();
        for (int i = 0; i < axes.length; ++i) {
            if (!axisStates.get(axes[i]).equals(s.axisStates.get(axes[i]))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Per-axis hashes are summed, so the result does not depend on axis order.
     */
    public int hashCode() {
        int hc = 17;
        hc += 37 * gonioConfig.hashCode();
        Axis[] axes = gonioConfig.getAxes();
        for (int i = 0; i < axes.length; ++i) {
            hc += 37 * axisStates.get(axes[i]).hashCode();
        }
        return hc;
    }

	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}
	
	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}

	private final GonioConfig gonioConfig;
	private final Map axisStates = new HashMap();
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

}

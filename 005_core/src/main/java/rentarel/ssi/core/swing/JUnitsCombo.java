package rentarel.ssi.core.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.Units;

/**
 * A combo box that displays units and makes them available
 * both for unit conversion and synchronizing with other similar
 * <code>JUnitsCombo</code> components. The <code>Preferences</code>
 * object is used to synchronize these components. Each <code>Preferences</code>
 * object can be a root node for an arbitrary number of preferences, so any number of sets
 * of <code>JUnitsCombo</code> can be synchronized.
 */
public class JUnitsCombo extends JComboBox implements PreferenceChangeListener {
	private final Units baseUnits;
	private final Units units[];
	private final Preferences prefs;
	private final String prefKey;
	private Units cur;
	
	
	/**
	 * Construct a <code>JUnitsCombo</code> to select between the supplied units. 
	 * The base units are used for conversion to other units and position in the list  
	 * has no effect on which units are returned by <code>toBaseUnits</code> and 
	 * <code>toCurUnits</code>
	 * 
	 * @param units The units, must have at least one element, must not be <code>null</code>.<i>0th element is the default.</i>
	 * @param baseUnits The base units (for conversion).
	 * @param prefs Preferences object to synchronize multiple <code>JUnitsCombo</code>s, must not be <code>null</code>.
	 * @param prefKey Preferences key for this object. The key name should be unique within the preferences node package.
	 * @throws IllegalArgumentException <code>units</code> does not have at least one element.
	 * @throws IllegalArgumentException <code>prefs</code> is <code>null</code>.
	 */
	public JUnitsCombo(Units units[], Units baseUnits, Preferences prefs, String prefKey) {
		// super must come first, so the combo is filled from units before the argument checks
		// below run.
		super(units);
		
		if (units == null || units.length < 1) {
			throw new IllegalArgumentException("Units must have at least one element");
		}
		if (prefs == null) {
			throw new IllegalArgumentException("Preferences must not be null");
		}
		
		this.units = units;
		this.baseUnits = baseUnits;
		this.prefs = prefs;
		this.prefKey = prefKey;
		// This restores the last unit saved under prefKey, falling back to the 0th unit's name
		// when the key is absent.
		cur = Units.valueOf(prefs.get(prefKey, units[0].getName()));
		setSelectedItem(cur);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Units u = (Units) getSelectedItem();
				// This is an identity test. Only a real change writes the preference and fires, so
				// the echo of our own write finds cur already equal and fires nothing more.
				if (u != cur) {
					cur = u;
					prefs.put(prefKey, u.getName());
					fireChangedEvent();
				}
			}
		});
		// The combo listens to prefs only while it sits in a displayed hierarchy, so a removed
		// combo stops receiving preference updates.
		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
				prefs.addPreferenceChangeListener(JUnitsCombo.this);
			}
			public void ancestorRemoved(AncestorEvent event) {
				prefs.removePreferenceChangeListener(JUnitsCombo.this);
			}
			public void ancestorMoved(AncestorEvent event) {}
		});
	}
	
	public Units getCurUnits() {
		return cur;
	}
	
	/**
	 * Converts a value from the selected units to the base units. The context is passed through to
	 * Units.convert unchanged.
	 */
	public double toBaseUnits(double value) {
		return toBaseUnits(value, null);
	}
	
	public double toBaseUnits(double value, Object context) {
		return cur.convert(value, baseUnits, context);
	}
	
	public double toCurUnits(double value) {
		return toCurUnits(value, null);
	}
	
	/**
	 * This is the inverse direction, from base units to the selected units.
	 */
	public double toCurUnits(double value, Object context) {
		return baseUnits.convert(value, cur, context);
	}	
	
	public void preferenceChange(PreferenceChangeEvent evt) {
		if (evt.getKey().equals(prefKey)) {
			// Preference events may arrive off the event dispatch thread, so the update runs later
			// on it. The value is re-read then, so the latest stored value wins.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Units units = Units.valueOf(prefs.get(prefKey, JUnitsCombo.this.units[0].getName()));
					if (units != cur) {
						cur = units;
						setSelectedItem(cur);
						fireChangedEvent();	
					}
				}
			});
		}
	}
	
	
	/**
	 * Change listeners share the combo's listenerList and are kept apart from its other listeners
	 * by the ChangeListener key.
	 */
	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}
	public void removeChangeListener(ChangeListener listener) {
		listenerList.remove(ChangeListener.class, listener);
	}
	
	protected void fireChangedEvent() {
        ChangeEvent e = null;
        Object[] listeners = listenerList.getListenerList();
        // The list holds class and listener pairs. They are walked last to first, and the event is
        // created only if a ChangeListener exists.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (e == null) {
                    e = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(e);
            }
        }  
    }
	
	public static void main(String[] args) {
		JSmartFrame f = new JSmartFrame("test JUnitsCombo");
		JPanel p = new JPanel();
		
		JTextField tf1 = new JTextField("33");
		tf1.setPreferredSize(new Dimension(300, tf1.getPreferredSize().height));
		
		Units us[] = {Units.MM, Units.ANGSTROMS, Units.NM, Units.JOULES, Units.eV, Units.keV};
		JUnitsCombo uc1 = new JUnitsCombo(us, Units.ANGSTROMS, Preferences.userNodeForPackage(JUnitsCombo.class), "test");
		
		p.add(tf1);
		p.add(uc1);
		
		f.getContentPane().add(p);
		f.pack();
		f.setVisible(true);
		
	}

}

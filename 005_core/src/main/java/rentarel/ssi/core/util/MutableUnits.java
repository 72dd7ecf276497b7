/*
 * Converts numeric values between the fixed units the model stores and the display units chosen by
 * the user, which are saved in a preferences node under one key. The constructor reads the saved
 * units and listens on the node, so every later write to that key reaches changed(). changed()
 * reloads the units, notifies property listeners and then rewrites the text of every registered
 * field into the new units. Combo boxes from createComboBox close the loop: choosing an item
 * writes the preference, and the resulting property event reselects the current units in each
 * combo.
 */
package rentarel.ssi.core.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.PrefProfile;

public abstract class MutableUnits {
	
	/**
	 * The units in which the values are displayed
	 */
	private Units units;
	
	/**
	 * The units in which the model values are stored
	 */
	private final Units defaultUnits;
	
	/**
	 * The preferences node in which the selected units are stored
	 */
	private final Preferences node;
	
	/**
	 * the key that will be used to locate the value of the units in the preferences 
	 */
	private final String key;
	
	/**
	 * Components that are bound to this value
	 */
	private final LinkedList fields = new LinkedList();
	
	/**
	 * The US locale and no grouping make output like "1234.57" for 1234.567, which
	 * Double.parseDouble in changed() can read back.
	 */
	protected final NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
	
	/**
	 * To fire property change events
	 */
	private final PropertyChangeSupport pcs;
	
	protected MutableUnits(Units defaultUnits, String key) {
		this(defaultUnits, PrefProfile.root(), key);
	}
	
	protected MutableUnits(Units defaultUnits, Preferences node, String key) {
		this.defaultUnits = defaultUnits;
		this.node = node;
		this.key = key;
		// The node, not this object, is the source of every property event.
		this.pcs = new PropertyChangeSupport(node);
		
        // With no saved value, the default units' toString() is looked up instead.
        this.units = Units.valueOf(node.get(key, defaultUnits.toString()));
        // Other keys on the same node are ignored. Preference events can arrive off the Swing
        // thread, so field updates are posted with invokeLater.
        node.addPreferenceChangeListener(new PreferenceChangeListener() {
        	public void preferenceChange(PreferenceChangeEvent event) {
        		if (event.getKey().equals(MutableUnits.this.key)) {
        			changed();
        		}
        	}
        });
		
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
	}
	
	private void changed() {
		// The old units are kept so that each field is converted from the units its text is
		// currently shown in.
		final Units oldUnits = units;
		units = Units.valueOf(node.get(key, defaultUnits.toString()));
		final Units newUnits = units;
		// PropertyChangeSupport sends no event when the old and new units are equal and non-null.
		pcs.firePropertyChange(key, oldUnits, units);
	
		//Change the values in all the fields
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Iterator it = fields.iterator();
				while (it.hasNext()) {
					JTextField field = (JTextField)it.next();
					try {
						double value = Double.parseDouble(field.getText());
						value = oldUnits.convert(value, newUnits, null);
						field.setText(format.format(value));
					} catch (NumberFormatException e) {
						//Fields that do not hold a number are left unchanged
					}
				}
			}
		});
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(key, listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(key, listener);
	}
	
	/**
	 * Converts from the current display units to the stored model units.
	 */
	public double guiToModel(double value) {
		return units.convert(value, defaultUnits, null);
	}
	
	/**
	 * Converts in the reverse direction from guiToModel.
	 */
	public String modelToGui(double value) {
		value = defaultUnits.convert(value, units, null);
		return format.format(value);
	}
	
	/**
	 * Parses value.toString(). A null value throws NullPointerException, and non-numeric text
	 * throws NumberFormatException.
	 */
	public String modelToGui(Object value) {
		return modelToGui(Double.parseDouble(value.toString()));
	}
	
	public Units getUnits() {
		return units;
	}
	
	public JComboBox createComboBox(Units[] values) {
		final JComboBox timeUnitsCombo = new JComboBox(values);
		timeUnitsCombo.setSelectedItem(units);
		
		timeUnitsCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {					
				// Only toString() of the selection is stored, so Units.valueOf must be able to
				// read that text back.
				node.put(key, timeUnitsCombo.getSelectedItem().toString());
			}
		});
		
		// Keeps the combo in step when the preference changes elsewhere, including through another
		// combo for the same key.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {					
				timeUnitsCombo.setSelectedItem(units);
			}
		});
		
		return timeUnitsCombo;
	}
	
	/**
	 * A field's text is rewritten on each units change, so it must hold a number in the current
	 * display units.
	 */
	public void registerControl(JTextField field) {
		fields.add(field);
	}
}

/*
 * Holds the display unit for exposure times as a shared preference and converts between that unit
 * and the seconds kept in the model. The combo box from createComboBox writes the chosen unit to
 * the preference node; the node's change listener then reloads the unit, notifies registered
 * property listeners and rewrites every registered text field in the new unit. Values shown to the
 * user are formatted with a US locale, no grouping and at most two decimals.
 */
package rentarel.ssi.corex.singlextal.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import rentarel.ssi.core.util.Units;

public class ExpTimeUnits {
    private static final String KEY = "exposuretimeunits";
    
    private static final Preferences node = PrefProfile.root();
    /**
     * Falls back to seconds when the preference is unset.
     */
    private static Units units = Units.valueOf(node.get(KEY, Units.SECONDS.toString()));
    /**
     * The preference node serves as event source; listeners are only ever added and removed for
     * KEY.
     */
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(node);
    
    /**
     * Text fields whose numbers are converted when the unit changes; no method removes them.
     */
    private static final LinkedList fields = new LinkedList();
    /**
     * US locale keeps '.' as the decimal separator, so Double.parseDouble in changed can read back
     * what this format writes; 1234.567 shows as 1234.57.
     */
    private static final NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
    
    static {
        node.addPreferenceChangeListener(new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent e) {
                if (e.getKey().equals(KEY)) changed();
            }
        });
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
    }
    
    /**
     * Preference events arrive on a separate thread, so property listeners are called there while
     * the fields are updated later on the Swing event thread.
     */
    private static void changed() {
        final Units oldUnits = units;
        units = Units.valueOf(node.get(KEY, Units.SECONDS.toString()));
        pcs.firePropertyChange(KEY, oldUnits, units);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Iterator i = fields.iterator(); i.hasNext();) {
                    final JTextField f = (JTextField)i.next();
                    
                    try {
                        final double oldval = Double.parseDouble(f.getText());
                        // Converts the shown number from the old unit to the new one so the time
                        // stays the same; text that isn't a number is left as it is.
                        final double newval = oldUnits.convert(oldval, units, null);
                        f.setText(format.format(newval));
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
            }
        });
    }
    
    public static void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(KEY, l);
    }
    
    public static void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(KEY, l);
    }
    
    /**
     * Converts a value typed in the current display unit into seconds for the model.
     */
    public static double guiToModel(double d) {
        return units.convert(d, Units.SECONDS, null);
    }
    
    public static String modelToGui(double d) {
        return format.format(Units.SECONDS.convert(d, units, null));
    }
    
    /**
     * Parses the object's string form, so a non-numeric value throws NumberFormatException.
     */
    public static String modelToGui(Object obj) {
        return modelToGui(Double.parseDouble(obj.toString()));
    }
    
    public static JComboBox createComboBox() {
        final JComboBox c = new JComboBox(new Units[] {
            Units.SECONDS, Units.MINUTES
        }) {
            // Minimum size equals preferred size so layouts don't shrink the box.
            public Dimension getMinimumSize() {return getPreferredSize();}
        };
        c.setSelectedItem(units);
        c.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the preference is written here; units and fields update through the node
                // listener.
                node.put(KEY, c.getSelectedItem().toString());
            }
        });
        return c;
    }
    
    public static void registerControl(JTextField f) {
        fields.add(f);
    }
}

/*
 * Keeps one shared, preference-backed choice between energy and length units for the beam setting.
 * It converts a value typed in that unit into the two forms each scan stores through updateScan:
 * an angstrom string under "Wavelength" and an eV string under "Energy". Reading goes the other
 * way, with fromScan picking the stored form that matches the current unit kind and reformatting
 * it. Labels from createLabel listen for unit changes and switch their text to match.
 */
package rentarel.ssi.imca;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.util.MutableUnits;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.singlextal.ScanWorkspace;

public class EnergyUnits extends MutableUnits {
  
  /**
   * Created on the first call to instance() and reused after that, so callers share one unit
   * choice and one formatter.
   */
  private static EnergyUnits instance = null;
  public static EnergyUnits instance() {
    if (instance == null) {
      instance = new EnergyUnits();
    }
    return instance;
  }

  public static final String WAVELENGTH_PROPERTY = "Wavelength";
  public static final String ENERGY_PROPERTY = "Energy";

  private EnergyUnits() {
    // Starts in eV, and keeps the chosen unit under key "wavelengthUnits" in the
    // "IMCAScanWavelength" preference node.
    super(Units.eV, PrefProfile.root().node("IMCAScanWavelength"), "wavelengthUnits");

    format.setMaximumFractionDigits(4);
  }

  public void updateScan(String value, ScanWorkspace scan) {
    assert scan != null;

    final Units units = getUnits();

    // Both properties are written from the same input so they describe the same beam; text that
    // does not parse is stored unchanged in both.
    scan.setProperty(WAVELENGTH_PROPERTY, toAng(value, units));
    scan.setProperty(ENERGY_PROPERTY, toEV(value, units));
  }

  public String fromScan(ScanWorkspace scan) {
    String  label = null;
    if (getUnits() instanceof Units.Length) {
      label = scan.getProperty(WAVELENGTH_PROPERTY).toString();
    }
    else {
      label = scan.getProperty(ENERGY_PROPERTY).toString();
    }
    try {
      double value = Double.parseDouble(label);
      // Text that does not parse as a number is returned as stored, without reformatting.
      label = format.format(value);
    }
    catch (NumberFormatException e) {
    }
    return label;
  }

  /**
   *  Convert to angstroms.  Assumes oldValue is in the specified
   *  newUnits.
   */
  private String toAng(String oldValue, Units newUnits) {
    // Angstrom input comes back as typed, without the four-digit rounding that converted values
    // get.
    if (newUnits == Units.ANGSTROMS)
      return oldValue;
    try {
      double oldDouble = Double.parseDouble(oldValue);
      double newDouble = newUnits.convert(oldDouble, Units.ANGSTROMS, null);
      return format.format(newDouble);
    }
    catch (NumberFormatException e) {
      return oldValue;
    }
  }

  /**
   *  Convert to eV.  Assumes oldValue is in the current units.
   */
  private String toEV(String oldValue) {
    return toEV(oldValue, getUnits());
  }

  /**
   *  Convert to ev from specified units.  Assumes oldValue is in the
   *  specified newUnits.
   */
  private String toEV(String oldValue, Units newUnits) {
    // Same short-cut as toAng: eV input is passed through unformatted, and unparsable text comes
    // back unchanged.
    if (newUnits == Units.eV)
      return oldValue;
    try {
      double oldDouble = Double.parseDouble(oldValue);
      double newDouble = newUnits.convert(oldDouble, Units.eV, null);
      return format.format(newDouble);
    }
    catch (NumberFormatException e) {
      return oldValue;
    }
  }

  public JLabel createLabel() {
    final JLabel label = new JLabel("Wavelength:");
    if (getUnits() instanceof Units.Energy) {
      label.setText("Energy:");
    }

    // Each call adds a new listener bound to its own label, so every created label follows later
    // unit changes.
    addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        if (getUnits() instanceof Units.Energy) {
          label.setText("Energy:");
        }
        else {
          label.setText("Wavelength:");
        }
      }
    });
    return label;
  }

}

/*
 * Builds scans that hold the beam setting as both a wavelength and an energy property, each
 * guarded by a range validator. The limits are in angstroms; the energy validator converts to
 * angstroms before applying the same check. Both validators report failures in the unit currently
 * chosen in the shared EnergyUnits. New scans start at 1 angstrom and its energy equivalent.
 */
package rentarel.ssi.imca;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;

import rentarel.ssi.adsc.AdscScanFactory;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.Validator;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.instrument.BinMode;

public class ImcaScanFactory extends AdscScanFactory {
  
  public static final String WAVELENGTH_PROPERTY = "Wavelength";
  public static final String ENERGY_PROPERTY = "Energy";

  /**
   * The shared unit choice; the Tcl and XML codecs read it through this field to decide which
   * property to write.
   */
  final EnergyUnits energyUnits = EnergyUnits.instance();

  public ImcaScanFactory(GonioConfig crysGonioCfg, GonioConfig detGonioCfg, BinMode[] binModes) {
    super(crysGonioCfg, detGonioCfg, binModes);
  }

  public Scan createScan() {
    Scan scan = super.createScan();
    // The limits are looked up on every createScan call, with defaults of 0.0001 and 1000
    // angstroms when a key is absent.
    Configuration config = Configuration.fromFile(new File("IMCA.configuration"));
    final double min = config.getDouble("WavelengthMinimum", 0.0001);
    final double max = config.getDouble("WavelengthMaximum", 1000);
    final NumberFormat format = NumberFormat.getNumberInstance();
    format.setMaximumFractionDigits(3);

    final Validator.DoubleValidator wavelengthValidator = new Validator.DoubleValidator(WAVELENGTH_PROPERTY) {
      public String getValid(BigDecimal value, Object owner) {
        double dval = value.doubleValue();
        // The value is taken as angstroms, so 1500 fails with the default limits. The message then
        // shows the value and both bounds converted into the current unit; returning null means
        // valid.
        if (dval < min || dval > max) {
          final Units currentUnits = energyUnits.getUnits();
          String propertyName = "Wavelength ";
          if (currentUnits instanceof Units.Energy) {
            propertyName = "Energy ";
          }

          final double realVal = Units.ANGSTROMS.convert(dval, currentUnits);
          double fixedMin = Units.ANGSTROMS.convert(min, currentUnits);
          double fixedMax = Units.ANGSTROMS.convert(max, currentUnits);
          String realValue = format.format(realVal);
          String fixedMinStr = format.format(fixedMin);
          String fixedMaxStr = format.format(fixedMax);
          return  propertyName+realValue + " is not between " + fixedMinStr + " and " + fixedMaxStr + " " + currentUnits + ".";
        }
        return null;
      }
    };

    final Validator.DoubleValidator energyValidator = new Validator.DoubleValidator(ImcaScanFactory.ENERGY_PROPERTY) {
      @Override
      public String getValid(BigDecimal converted, Object invoker) {
        // Energy values are turned into angstroms first, so the same angstrom limits apply to both
        // properties.
        double dval = Units.eV.convert(converted.doubleValue(), Units.ANGSTROMS);
        if (dval < min || dval > max) {
          String propertyName = "Wavelength ";
          final Units currentUnits = energyUnits.getUnits();
          if (currentUnits instanceof Units.Energy) {
            propertyName = "Energy ";
          }
          final double realVal = Units.ANGSTROMS.convert(dval, currentUnits);
          final double fixedMin = Units.ANGSTROMS.convert(min, currentUnits);
          final double fixedMax = Units.ANGSTROMS.convert(max, currentUnits);
          final String realValue = format.format(realVal);
          final String fixedMinStr = format.format(fixedMin);
          final String fixedMaxStr = format.format(fixedMax);
          return  propertyName+realValue + " is not between " + fixedMinStr + " and " + fixedMaxStr + " " + currentUnits + ".";
        }

        return null;
      }
    };

    // Each property is checked by its own validator on the scan.
    scan.putValidator(WAVELENGTH_PROPERTY, wavelengthValidator);
    scan.putValidator(ENERGY_PROPERTY, energyValidator);

    // Both defaults describe the same beam: 1 angstrom as text, and its eV conversion as a Double.
    scan.setProperty(WAVELENGTH_PROPERTY, "1");
    scan.setProperty(ENERGY_PROPERTY, new Double(Units.ANGSTROMS.convert(1, Units.eV)));
    return scan;
  }

}

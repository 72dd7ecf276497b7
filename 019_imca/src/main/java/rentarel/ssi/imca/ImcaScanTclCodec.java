/*
 * Reads and writes the beam setting of IMCA scans as Tcl parameters, on top of the ADSC
 * parameters. Parsing accepts the Wavelength and Energy keys as given. Writing emits only the key
 * that matches the unit kind chosen in the factory's EnergyUnits.
 */
package rentarel.ssi.imca;

import rentarel.ssi.adsc.AdscScanTclCodec;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.singlextal.Scan;

public class ImcaScanTclCodec extends AdscScanTclCodec {

  private final ImcaScanFactory imcaScanFactory;

  public ImcaScanTclCodec(ImcaScanFactory factory) {
    super(factory);
    imcaScanFactory = factory;
  }

  public Scan createScan(TclParams params) throws TclParseException {
    Scan scan = super.createScan(params);
    // Each key is optional; an absent key leaves that property as the base codec's scan already
    // has it.
    if (params.containsKey(ImcaScanFactory.WAVELENGTH_PROPERTY)) {
      scan.setProperty(ImcaScanFactory.WAVELENGTH_PROPERTY, new Double(params.getDouble(ImcaScanFactory.WAVELENGTH_PROPERTY)));
    }
    if (params.containsKey(ImcaScanFactory.ENERGY_PROPERTY)) {
      scan.setProperty(ImcaScanFactory.ENERGY_PROPERTY, new Double(params.getDouble(ImcaScanFactory.ENERGY_PROPERTY)));
    }
    return scan;
  }

  public TclParams toTcl(Scan scan) {
    TclParams params = super.toTcl(scan);
		// In length units only Wavelength is written. Otherwise any Wavelength entry is removed
		// and Energy is written, so the output holds one form. The stored text must parse as a
		// double, or parseDouble throws NumberFormatException.
		if (this.imcaScanFactory.energyUnits.getUnits() instanceof Units.Length) {
			params.putDouble(ImcaScanFactory.WAVELENGTH_PROPERTY, Double.parseDouble(scan.getProperty(ImcaScanFactory.WAVELENGTH_PROPERTY).toString()));
		}
		else {
			params.remove(ImcaScanFactory.WAVELENGTH_PROPERTY);
			params.putDouble(ImcaScanFactory.ENERGY_PROPERTY, Double.parseDouble(scan.getProperty(ImcaScanFactory.ENERGY_PROPERTY).toString()));
		}
		return params;
	}

}

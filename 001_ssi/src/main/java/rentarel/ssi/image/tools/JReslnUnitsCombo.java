package rentarel.ssi.image.tools;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.swing.JUnitsCombo;
import rentarel.ssi.core.util.Units;

/**
 * JReslnUnitsCombo is used to switch back and forth between angstroms and degrees.
 */
public class JReslnUnitsCombo extends JUnitsCombo {
	public JReslnUnitsCombo() {
		// Angstroms is the default; the root profile and the "ImageResolutionUnits" key go to
		// JUnitsCombo.
		super(new Units[]{Units.ANGSTROMS, Units.DEGREES}, Units.ANGSTROMS, PrefProfile.root(), "ImageResolutionUnits");
	}
}

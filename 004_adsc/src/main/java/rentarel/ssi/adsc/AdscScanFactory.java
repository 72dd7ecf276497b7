/*
 * Builds new scans preset with ADSC defaults, on top of the default factory. createScan sets a 0.5
 * image width from 0.0 to 0.5, an ".img" image template, a detector distance of 100, a "BinMode"
 * property limited to the bin modes given to the constructor, and a Boolean "Dezinger" property.
 * The ADSC codecs read and write these two properties under the names defined here.
 */
package rentarel.ssi.adsc;

import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.Choices;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.instr.Validator;
import rentarel.ssi.corex.singlextal.DefaultScanFactory;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.instrument.BinMode;

/**
 * Implementation of ScanFactory for ADSC diffractometers.
 */
public class AdscScanFactory extends DefaultScanFactory {

	/**
	 * Property name for the dezinger setting.
	 */
	public final static String DEZINGER_PROPERTY = "Dezinger";

	/**
	 * Property name for the bin mode.
	 */
	public final static String BIN_MODE_PROPERTY = "BinMode";

	private final BinMode[] binModes;

	public AdscScanFactory(final GonioConfig crysConfig,
			final GonioConfig detConfig, final BinMode[] binModes) {
		super(crysConfig, detConfig);
		// The array is cloned, so later changes to the caller's array don't change the choices
		// offered to new scans.
		this.binModes = binModes.clone();
	}

	/**
	 * Creates a new Scan object.
	 * 
	 * @return a new Scan object
	 */
	public Scan createScan() {
		final Scan scan = super.createScan();
		scan.setImageWidth(new Double(0.5));
		scan.setStartAngle(new Double(0.0));
		scan.setEndAngle(new Double(0.5));
		scan.setTemplate(scan.getTemplate().deriveWithNewExtension(".img"));

		// Init detector distance
		final GonioState detGonio = scan.getDetGonio();
		final Axis distAxis = detGonio.getGonioConfig().getAxis("Distance");
		try {
			// If the axis rejects the position, the error is only printed and the scan is still
			// returned with whatever distance the base factory set.
			detGonio.setPosition(distAxis, new AxisPosition("100"));
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Set up bin modes
		final Choices choices = new Choices(binModes);
		// The validator only accepts values from this factory's bin modes; the XML codec checks
		// decoded bin modes against it.
		scan.putValidator(BIN_MODE_PROPERTY, new Validator.ChoiceValidator(
				choices, "bin mode"));
		scan.setProperty(BIN_MODE_PROPERTY, BinMode.TWOxTWO);

		// Set up dezinger options
		scan.putValidator(DEZINGER_PROPERTY, new Validator() {

			// Returns null when the value is valid and an error message otherwise, the same
			// convention the XML codec checks through getPropertyValid.
			public String getValid(final Object value, final Object context) {
				if (!(value instanceof Boolean)) {
					return "Dezinger property must be a boolean value";
				}
				return null;
			}

			public Choices getValidChoices(final Object context) {
				return new Choices(new Boolean[] { Boolean.TRUE, Boolean.FALSE });
			}
		});

		scan.setProperty(DEZINGER_PROPERTY, Boolean.FALSE);

		return scan;
	}

}

package rentarel.ssi.instrument.config;

import java.util.StringTokenizer;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Element;

/**
 * Allows user to interact with source specification within instrument.
 */
public class SourceConfig {
	// line names that may follow an element symbol in a configured value
	public static final String KBETA = "Kbeta";
	public static final String KALPHA = "Kalpha";
	
	/**
	 * Writes the element to the source configuration file.
	 */
	public static void setElement(Element element) {
		Configuration config = Configuration.fromFile("Source.configuration");
		config.set("Wavelength", element.getName(), "Wavelength or element of the x-ray source.");
	}
	public static void setWavelength(double wavelength) {
		Configuration config = Configuration.fromFile("Source.configuration");
		config.setDouble("Wavelength", wavelength, "Wavelength or element of the x-ray source.");
	}
	public static Element getElement() {
		Configuration config = Configuration.fromFile("Source.configuration");
		
		// compatible with configurations that store the value in the Element key:
		Element result = null;
		if (config.contains("Element")) {
			result = Element.valueOf(config.get("Element", "Cu"));
			// A value found only under Element is copied to Wavelength, so the file is migrated on
			// the first read.
			if (result != null && !config.contains("Wavelength")) {	// convert to the new format, which always has a Wavelength key
				config.set("Wavelength", result.getName());
			}
		}
		// When Wavelength names an element, it overrides the Element value.
		if (config.contains("Wavelength")) {
			Element e = Element.valueOf(config.get("Wavelength", "Cu"));
			if (e != null)
				result = e;
		}
		return result;
	}
	/**
	 * Gets the wavelength in the source configuration file, in units of Angstroms.  The given
	 * value is returned if no wavelength is configured
	 */
	public static double getWavelength(double defaultValue) {
		Double result = getWavelength();
		if (result != null) return result.doubleValue();
		return defaultValue;
	}
	/**
	 * Gets the wavelength in the source configuration file, in units of Angstroms.  Returns
	 * null if nothing is configured.
	 */
	public static Double getWavelength() {
		Configuration config = Configuration.fromFile("Source.configuration");
		
		// compatible with configurations that store the value in the Element key:
		Double result = null;
		if (config.contains("Element")) {
			result = parse(config.get("Element", "Cu"));
			// Here the migrated text is the numeric wavelength, not the element name.
			if (result != null && !config.contains("Wavelength")) {	// convert to the new format, which always has a Wavelength key
				config.set("Wavelength", result.toString());
			}
		}
		// A parsable Wavelength value overrides the Element value. Each parse can post its own
		// warning, so one call can warn twice.
		if (config.contains("Wavelength")) {
			Double d = parse(config.get("Wavelength", "Cu"));
			if (d != null)
				result = d;
		}
		return result;
	}
	// returns null if s can't be meaningfully interpreted, and posts a warning when that happens
	private static Double parse(String s) {
		// This also keeps substring(0, 1) below from throwing on an empty string.
		if (s.length() == 0) return null;
		
		Double result = null;
		
		// could be a valid element:
		if (result == null) {
			Element e = Element.valueOf(s);
			if (e != null) {
				result = new Double(e.getWavelength());
			}
		}
		
		// could be a number (without specifying units)
		if (result == null) {
			try {
				result = new Double(s); 
			} catch (NumberFormatException e) {}
		}
		
		// could be a number with units
		if (result == null) {
			// Expects exactly two whitespace-separated tokens, a number then a unit name for
			// Units.valueOf, and converts the number to Angstroms.
			final StringTokenizer st = new StringTokenizer(s);
			final int cnt = st.countTokens();
			if (cnt == 2) {
				try {
					final double d = Double.parseDouble(st.nextToken());
					final Units units = Units.valueOf(st.nextToken());
					final double angstroms = units.convert(d, Units.ANGSTROMS);
					
					result = new Double(angstroms);
				} catch (NumberFormatException e) {}
			} 
		}

		// could be an element symbol followed by a line name, e.g. CuKalpha
		if (result == null) {
			// Tries a one-letter symbol first. Two letters are tried only if that fails, so a
			// matching one-letter prefix is never re-read as two letters. For example, "CuKalpha"
			// leaves "Kalpha".
			int len = 1;
			Element e = Element.valueOf(s.substring(0, len));
			if (e == null && s.length() > 1) {
				len = 2;	// element symbol may be two characters long
				e = Element.valueOf(s.substring(0, len));
			}
			if (e != null) {
				final String item = s.substring(len);
				// These literals match KALPHA and KBETA. Any other suffix leaves result null.
				if (item.equals("Kalpha")) {
					result = new Double(e.getKalpha());
				} else if (item.equals("Kbeta")) {
					result = new Double(e.getKbeta());
				}
			} 
		}
		
		// couldn't figure out what to do with it -- warn and return null
		if (result == null) {
			Status.dispatchMessage(s + " is not a valid value in Source.configuration", "Warning");
		}
		return result;
	}
}

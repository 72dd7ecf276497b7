package rentarel.ssi.corex.instr;

import java.util.Iterator;
import java.util.LinkedList;

public class Element {

	public static Element[] all() {
		// Returns a new array in declaration order: Copper, Molybdenum, Chromium.
		return (Element[]) ALL.toArray(new Element[ALL.size()]);
	}

	/**
	 * Matches the name or the symbol, ignoring case, so "cu" and "copper" both give COPPER.
	 * Returns null when nothing matches.
	 */
	public static Element valueOf(String name) {
		Iterator iter = ALL.iterator();
		while (iter.hasNext()) {
			Element e = (Element) iter.next();

			if (name.equalsIgnoreCase(e.getName()) ||
					name.equalsIgnoreCase(e.getSymbol())) {

				return e;
			}
		}
		
		return null;
	}
	
	// must be initialized before the element constants, which register themselves in it
	private static final LinkedList ALL = new LinkedList(); 	
	
	public static Element COPPER    = new Element("Copper", "Cu", 1.54178, 1.392218);
	public static Element MOLYBDENUM = new Element("Molybdenum", "Mo", 0.71069, 0.632288);
	public static Element CHROMIUM   = new Element("Chromium", "Cr", 2.2909, 2.08487);

	private final String name;
	private final String symbol;
	private final double Kalpha;
	private final double Kbeta;
	
	/**
	 * The constructor is private, so ALL holds exactly the three constants declared here.
	 */
	private Element(String name, String symbol, double Kalpha, double Kbeta) {
		ALL.add(this);
		
		this.name   = name;
		this.symbol = symbol;
		this.Kalpha = Kalpha;
		this.Kbeta  = Kbeta;
	}
	
	public String getName() { return name; }
	
	/**
	 * Get the symbol for this element, e.g. Cu
	 * @return the symbol for this element
	 */
	public String getSymbol() { return symbol; }
	
	/**
	 * Get the wavelength associated with this element
	 * @return the wavelength in Angstroms
	 * @deprecated see getKalpha
	 */
	public double getWavelength() { return Kalpha; }

	/**
	 * Get the wavelength associated with this elements emitted Kalpha radiation (in Angstroms)
	 */
	public double getKalpha() { return Kalpha; }
	
	/**
	 * Get the wavelength associated with this elements emitted Kbeta radiation (in Angstroms)
	 */
	public double getKbeta() { return Kbeta; }
	
	public String toString() { return getName(); }
}

/*
 * Reads and writes the beam setting of IMCA scans as XML elements named "wavelength" or "energy",
 * on top of the ADSC XML form. Writing picks the element by the unit kind in the factory's
 * EnergyUnits, so each document holds only one of the two.
 */
package rentarel.ssi.imca;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import rentarel.ssi.adsc.AdscScanXmlCodec;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.singlextal.Scan;

public class ImcaScanXmlCodec extends AdscScanXmlCodec {

  private final ImcaScanFactory imcaScanFactory;

  public ImcaScanXmlCodec(ImcaScanFactory factory) {
    super(factory);
    this.imcaScanFactory = factory;
  }

  protected void handle(Node child, Scan scan) throws IllegalArgumentException {
    String name = child.getNodeName();
    // The element's first child text is stored as a string, without parsing and without updating
    // the other property.
    if (name.equals("wavelength")) {
      scan.setProperty(ImcaScanFactory.WAVELENGTH_PROPERTY, 
                                                child.getFirstChild().getNodeValue());
    } else if (name.equals("energy")) {
      scan.setProperty(ImcaScanFactory.ENERGY_PROPERTY, 
                                                child.getFirstChild().getNodeValue());
    } 
  }

  public Element toXml(Scan scan, Element scanElement, Document doc) {
    Element element = super.toXml(scan, scanElement, doc);
		// Appended after the children that the base codec already placed in the returned element.
		if (this.imcaScanFactory.energyUnits.getUnits() instanceof Units.Length) {
			element.appendChild(createTextElement("wavelength", scan.getProperty(ImcaScanFactory.WAVELENGTH_PROPERTY).toString(), doc));
		}
		else {
			element.appendChild(createTextElement("energy", scan.getProperty(ImcaScanFactory.ENERGY_PROPERTY).toString(), doc));
		}
    return element;
  }

}

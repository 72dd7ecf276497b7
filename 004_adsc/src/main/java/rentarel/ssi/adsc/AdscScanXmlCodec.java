/*
 * Reads and writes the ADSC-specific "dezinger" and "binMode" schedule elements on top of the
 * default XML codec. handle sets scan properties from these elements, and toXml appends them after
 * the default content. Dezinger values round-trip as "true"/"false" text.
 */
package rentarel.ssi.adsc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import rentarel.ssi.corex.singlextal.DefaultScanXmlCodec;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.instrument.BinMode;

/**
 * XML encoding/decoding for ADSC schedules.
 */
public class AdscScanXmlCodec extends DefaultScanXmlCodec {

	private final AdscScanFactory adscScanFactory;
	
	public AdscScanXmlCodec(final AdscScanFactory adscScanFactory) {
		super(adscScanFactory);
		this.adscScanFactory = adscScanFactory;
	}

	/**
	 * Node names other than "dezinger" and "binMode" are ignored here.
	 */
	protected void handle(final Node node, final Scan scan)
			throws IllegalArgumentException {
		final String nodeName = node.getNodeName();
		if (nodeName.equals("dezinger")) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other text
			// quietly becomes false.
			scan.setProperty(AdscScanFactory.DEZINGER_PROPERTY, Boolean
					.valueOf(node.getFirstChild().getNodeValue()));
		} else if (nodeName.equals("binMode")) {
			final BinMode binMode = BinMode.valueOf(node.getFirstChild()
					.getNodeValue());
			// An unrecognised name is rejected here, and a known mode is rejected at the next step
			// if the factory doesn't offer it. For example, "ONExONE" is refused when the factory
			// was built with only TWOxTWO.
			if (binMode == null) {
				throw new IllegalArgumentException(node.getFirstChild()
						.getNodeValue()
						+ " is not a valid binning mode");
			} else {
				final String errMsg = scan.getPropertyValid(
						AdscScanFactory.BIN_MODE_PROPERTY, binMode);
				if (errMsg != null) {
					throw new IllegalArgumentException(errMsg);
				}
				scan.setProperty(AdscScanFactory.BIN_MODE_PROPERTY, binMode);
			}
		}
	}

	public Element toXml(final Scan scan, final Element scheduleNode,
			final Document document) {
		final Element child = super.toXml(scan, scheduleNode, document);
		child.appendChild(createTextElement("dezinger", scan.getProperty(
				AdscScanFactory.DEZINGER_PROPERTY).toString(), document));
		child.appendChild(createTextElement("binMode", scan.getProperty(
				AdscScanFactory.BIN_MODE_PROPERTY).toString(), document));
		return child;
	}

}

/*
 * Reads a Schedule back from XML, either by parsing a whole stream or by converting an already
 * parsed DOM node.
 */
package rentarel.ssi.corex.singlextal;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public interface ScanXmlDecoder
{
	public Schedule createScheduleFromXML(final InputStream stream) throws SAXException, IOException;
	public Schedule createSchedule(final Node node) throws SAXException;
}

/*
 * Writes a Schedule as XML to a stream or a file, or builds its element for a given parent within
 * an existing DOM document and returns it.
 */
package rentarel.ssi.corex.singlextal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ScanXmlEncoder
{
	void toXml(final Schedule sched, final OutputStream stream) throws IOException;

	void toXml(final Schedule sched, final File file) throws IOException;

	Element toXml(final Schedule sched, final Element parent, final Document doc);
}

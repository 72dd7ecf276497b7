/*
 * Reads and writes scan schedules as XML through a DOM. Parsing runs createScheduleFromXML, then
 * createSchedule, then createScan, which takes a blank Scan from the ScanFactory and fills it:
 * parseGonio handles goniometer elements, stdScan the standard elements, and the overridable
 * handle hook anything else. Writing runs the toXml overloads the other way and emits the same
 * element names the reader matches. A bad single value is logged and skipped, while a SAX error
 * aborts the whole parse.
 */
package rentarel.ssi.corex.singlextal;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioState;

public class DefaultScanXmlCodec implements ScanXmlCodec
{
    private static final Logger LOGGER = Logger.getLogger(DefaultScanXmlCodec.class);
    /**
     * Supplies the blank Scan that createScan fills; its goniometer states decide which axis names
     * parseGonio and stdScan can resolve.
     */
    private final ScanFactory scanFactory;

    public DefaultScanXmlCodec(ScanFactory sf)
    {
        this.scanFactory = sf;
    }

    /**
     * Parses the whole stream into a DOM first, then builds the schedule from the children of the
     * document's root element; the root's own name is not checked.
     */
    public Schedule createScheduleFromXML(InputStream is) throws SAXException, IOException
    {
        DOMParser parser = new DOMParser();
        // Warnings are only logged, while errors and fatal errors are rethrown, so any parse error
        // ends the call with a SAXException before any Scan is built.
        parser.setErrorHandler(new ErrorHandler()
        {
            public void warning(SAXParseException ex) throws SAXException
            {
                LOGGER.warn("SAX error", ex);
            }

            public void error(SAXParseException ex) throws SAXException
            {
                throw ex;
            }

            public void fatalError(SAXParseException ex) throws SAXException
            {
                throw ex;
            }
        });
        // Do not resolve external entities or load external DTDs.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(new InputSource(is));

        Document doc = parser.getDocument();
        return createSchedule(doc.getDocumentElement());
    }

    /**
     * Walks only the direct children of n, in document order; text, comments and elements not
     * named scan are skipped, so input with no scan elements gives an empty schedule.
     */
    public Schedule createSchedule(Node n) throws SAXException
    {
        Schedule sched = new Schedule();

        for (Node tmp = n.getFirstChild(); tmp != null; tmp = tmp.getNextSibling())
        {
            if (tmp.getNodeType() == Node.ELEMENT_NODE)
            {
                if (tmp.getNodeName().equals("scan"))
                {
                    sched.add(createScan(tmp));
                }
            }
        }
        return sched;
    }

    /**
     * Element children are applied in document order, so a repeated element overwrites the earlier
     * value; the goniometer states from the factory must exist before parseGonio fills them.
     */
    protected final Scan createScan(Node s) throws SAXException
    {
        Scan retval = scanFactory.createScan();

        for (Node scanTmp = s.getFirstChild(); scanTmp != null; scanTmp = scanTmp.getNextSibling())
        {
            if (scanTmp.getNodeType() == Node.ELEMENT_NODE)
            {
                final String name = scanTmp.getNodeName();
                if (name.equals("goniometer"))
                {
                    // The name attribute picks the target goniometer state and must be present on
                    // every goniometer element; a value other than crystal or detector is only
                    // logged.
                    if (scanTmp.getAttributes().getNamedItem("name").getNodeValue().equals("crystal"))
                    {
                        parseGonio(scanTmp, retval.getCrysGonio());
                    }
                    else if (scanTmp.getAttributes().getNamedItem("name").getNodeValue().equals("detector"))
                    {
                        parseGonio(scanTmp, retval.getDetGonio());
                    }
                    else
                    {
                        LOGGER.warn("Unexpected goniometer type: " + scanTmp.getAttributes().getNamedItem("name").getNodeValue());
                    }
                }
                else
                {
                    try
                    {
                        // Standard elements take priority: handle only sees names stdScan does not
                        // recognise, so subclasses can add elements but cannot redefine the
                        // standard ones.
                        boolean handled = stdScan(scanTmp, retval);
                        if (!handled)
                        {
                            handle(scanTmp, retval);
                        }
                    }
                    catch (IllegalArgumentException iae)
                    {
                        // A rejected value is logged and the loop moves on to the next element, so
                        // one bad element does not lose the rest of the scan.
                        LOGGER.warn("Error creating scan", iae);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * This method is called if the XML element is not recognized as a standard
     * scan element. Subclasses may override this in order to add support for
     * additional elements. The default implementation simply ignores the input
     * element.
     *
     * @param scanTmp the Java DOM node representing the scan XML element.
     * @param s the Scan object representing the scan.
     *
     * @throws IllegalArgumentException
     * @see #stdScan(Node scanTmp, Scan s)
     */
    protected void handle(Node scanTmp, Scan s) throws IllegalArgumentException
    {
    }

    /**
     * Parse an individual scan element. Only standard scan elements are handled
     * by this method.
     *
     * @param scanTmp the Java DOM node representing the scan XML element.
     * @param s the Scan object representing the scan.
     *
     * @throws IllegalArgumentException
     */
    private boolean stdScan(Node scanTmp, Scan s) throws IllegalArgumentException
    {
        // Returns true whenever the name matches one of the eight standard elements and false to
        // hand the element to handle; each branch expects the element's text as its first child
        // node.
        boolean retval = true;
        final String name = scanTmp.getNodeName();
        if (name.equals("rotAxis"))
        {
            // The axis name is resolved against the crystal goniometer's configuration, so the
            // rotation axis must belong to the crystal goniometer.
            s.setRotAxis(s.getCrysGonio().getGonioConfig().getAxis(scanTmp.getFirstChild().getNodeValue()));
        }
        else if (name.equals("imageWidth"))
        {
            s.setImageWidth(scanTmp.getFirstChild().getNodeValue());
        }
        else if (name.equals("imageStep"))
        {
            s.setImageStep(scanTmp.getFirstChild().getNodeValue());
        }
        else if (name.equals("startAngle"))
        {
            s.setStartAngle(scanTmp.getFirstChild().getNodeValue());
        }
        else if (name.equals("endAngle"))
        {
            s.setEndAngle(scanTmp.getFirstChild().getNodeValue());
        }
        else if (name.equals("expTime"))
        {
            s.setExpTime(scanTmp.getFirstChild().getNodeValue());
        }
        else if (name.equals("startNumber"))
        {
            s.setStartImageNumber(scanTmp.getFirstChild().getNodeValue());
        }
        else if (name.equals("template"))
        {
            // The template text is turned into a ScanTemplate here, while the other values reach
            // their setters as raw strings.
            s.setTemplate(ScanTemplate.createFromTemplate(scanTmp.getFirstChild().getNodeValue()));
        }
        else
        {
            retval = false;
        }
        return retval;
    }

    public void toXml(Schedule s, File f) throws IOException
    {
        // The stream is closed in the finally block whether or not writing fails; the OutputStream
        // overload leaves closing to its caller.
        OutputStream os = new FileOutputStream(f);
        try
        {
            toXml(s, os);
        }
        finally
        {
            os.close();
        }
    }

    public void toXml(Schedule s, OutputStream os) throws IOException
    {
        // The namespace goes onto the root as a plain xmlns attribute, because createDocument
        // below is given a null namespace.
        final String namespace = "http://www.RentarelMSC.com/Software/CrystalLite/xml/scan";

        DOMImplementation domImpl = DOMImplementationImpl.getDOMImplementation();
        Document doc = domImpl.createDocument(null, "schedule", null);
        Element root = doc.getDocumentElement();

        root.setAttribute("xmlns", namespace);

        toXml(s, root, doc);
        OutputFormat fmt = new OutputFormat(doc);
        // Indenting leaves whitespace text nodes between elements when the file is read back,
        // which is the layout parseGonio steps over.
        fmt.setIndenting(true);
        XMLSerializer ser = new XMLSerializer(os, fmt);
        ser.serialize(doc);
    }

    /**
     * Appends one scan element per schedule entry in index order and returns the same parent, so
     * the calls can be nested.
     */
    public Element toXml(Schedule s, Element parent, Document factory)
    {
        for (int i = 0; i < s.size(); i++)
        {
            Element scan = factory.createElement("scan");
            parent.appendChild(toXml(s.get(i), scan, factory));
        }
        return parent;
    }

    /**
     * Goniometer elements come first and are left out when createGonioElement finds no axis to
     * write; the eight standard elements follow in a fixed order under the names stdScan reads,
     * and each getter must return non-null because toString is called on it.
     */
    public Element toXml(Scan s, Element parent, Document factory)
    {
        GonioState crysState = s.getCrysGonio();
        GonioState detState = s.getDetGonio();

        Element g = createGonioElement(crysState, s, factory);
        if (g != null)
        {
            g.setAttribute("name", "crystal");
            parent.appendChild(g);
        }

        g = createGonioElement(detState, s, factory);
        if (g != null)
        {
            g.setAttribute("name", "detector");
            parent.appendChild(g);
        }

        parent.appendChild(createTextElement("rotAxis", s.getRotAxis().toString(), factory));
        parent.appendChild(createTextElement("imageWidth", s.getImageWidth().toString(), factory));
        parent.appendChild(createTextElement("imageStep", s.getImageStep().toString(), factory));
        parent.appendChild(createTextElement("startAngle", s.getStartAngle().toString(), factory));
        parent.appendChild(createTextElement("endAngle", s.getEndAngle().toString(), factory));
        parent.appendChild(createTextElement("expTime", s.getExpTime().toString(), factory));
        parent.appendChild(createTextElement("startNumber", s.getStartImageNumber().toString(), factory));
        parent.appendChild(createTextElement("template", s.getTemplate().toString(), factory));
        return parent;
    }

    private Element createGonioElement(GonioState gs, Scan s, Document factory)
    {
        // Created lazily, so a goniometer whose axes are all fixed or the rotation axis yields
        // null and no empty goniometer element is written.
        Element g = null;

        Axis[] axes = gs.getGonioConfig().getAxes();
        for (int i = 0; i < axes.length; i++)
        {
            // Only movable axes other than the rotation axis are written.
            if (!axes[i].isFixed() && axes[i] != s.getRotAxis())
            {
                if (g == null)
                {
                    g = factory.createElement("goniometer");
                }

                // Each axis becomes an axis element with name and value children, the pair
                // parseGonio reads back; the rotation axis is skipped by identity because it is
                // written separately as rotAxis.
                Element axis = factory.createElement("axis");
                axis.appendChild(createTextElement("name", axes[i].getName(), factory));
                axis.appendChild(createTextElement("value", gs.getPosition(axes[i]).toString(), factory));
                g.appendChild(axis);
            }
        }
        return g;
    }

    /**
     * Wraps the text in a single text-node child, the form stdScan reads back through
     * getFirstChild.
     */
    public final Element createTextElement(String tag, String text, Document doc)
    {
        Element retval = doc.createElement(tag);
        retval.appendChild(doc.createTextNode(text));
        return retval;
    }

    /**
     * Expects the layout of indented XML: a text node before each axis element and one after the
     * last, and inside each axis a text node before name and before value. Stepping two siblings
     * at a time lands on the next axis and reaches null only when the last axis is followed by a
     * text node.
     */
    private void parseGonio(Node scanTmp, GonioState gState) throws SAXException
    {
        GonioConfig gConfig = gState.getGonioConfig();
        // Move to the first axis element.
        Node axisTmp = scanTmp.getFirstChild().getNextSibling();        // skip <#text>

        // Iterate over the axes in the XML.
        for (; axisTmp != null; axisTmp = axisTmp.getNextSibling().getNextSibling())
        {
            // Note that the Xerces DOM creates Document objects separated by #text.
            // We therefore have to traverse two levels to get to the string descriptions
            // of the axes and the angles.
            Node text = axisTmp.getFirstChild().getNextSibling();   // skip <#text>
            // Only the name element is asserted; the value element is found by position alone, two
            // siblings past name.
            Node ang = text.getNextSibling().getNextSibling();  // skip <#text>

            assert text.getNodeName().equals("name");
            // Translate the textual description into an Axis object.
            Axis ax = gConfig.getAxis(text.getFirstChild().getNodeValue());  // values are under <#text>
            // An unknown axis name is logged and skipped; continue still runs the loop's
            // two-sibling step to the next axis.
            if (ax == null)
            {
                LOGGER.warn(text.getFirstChild().getNodeValue() + " is not a valid goniometer axis");
                continue;
            }

            // Set the state of the axes to the values in the XML.
            AxisPosition val = new AxisPosition(ang.getFirstChild().getNodeValue());
            // getPositionValid returns null for an acceptable position and a message otherwise; a
            // rejected value leaves the current position of that axis unchanged.
            String valid = gState.getPositionValid(ax, val);
            if (valid != null)
            {
                // Invalid - Issue a warning.
                LOGGER.warn(valid);
            }
            else
            {
                gState.setPosition(ax, val);
            }
        }
    }
}

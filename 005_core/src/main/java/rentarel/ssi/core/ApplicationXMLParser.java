/*
 * Turns an application definition in XML into an Application. fromXml(Reader) builds a DOM with
 * Xerces, with external entities and external DTD loading switched off, and requires the root
 * element to be "application". It then walks the root's direct children: a load element supplies
 * the module names, each systemProperty element adds a key/value pair, and a splash element
 * supplies the splash location. Parser errors are rethrown and warnings are only logged.
 * Structural problems surface as SAXException, so callers handle a single failure type.
 * fromXml(File) wraps the reader overload and then records the source file and marks the result as
 * not a system application.
 */
package rentarel.ssi.core;

import org.apache.xerces.parsers.DOMParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A parser for application xml files
 * <p>
 * Builds application objects from their XML definitions
 */
class ApplicationXMLParser {

    private static final String XMLNS_XSI_ATT = "xmlns:xsi";

    private static final String XMLNS_ATT = "xmlns";

    private static final String VALIDATION_KEY = "http://xml.org/sax/features/validation";

    private static final String XMLNS = "http://www.RentarelMSC.com/Software/SSI/xml/app";

    private static final String XMLNS_XSI =
            "http://www.w3.org/2001/XMLSchema-instance";

    private static final String APP_NODE = "application";

    private static final String PROPERTY_NODE = "systemProperty";

    private static final String LOAD_NODE = "load";

    private static final String MODULE_NODE = "module";

    private static final String SPLASH_NODE = "splash";

    private static final String NAME_ATT = "name";

    private static final String VERSION_KEY_ATT = "versionKey";

    private static final String LOCATION_ATT = "location";

    /**
     * Parses an application from an XML file.
     *
     * @param file the XML file to parse
     * @return the application from the XML file
     */
    public static Application fromXml(File file) throws SAXException, IOException {
        Application application = fromXml(new FileReader(file));
        // The file and system flag are set only after a successful parse, so Application.toString
        // can later label the result as writable or read only from that file.
        application.setFile(file);
        application.setSystem(false);
        return application;
    }

    /**
     * Parses an application from an XML reader.
     *
     * @param reader the XML reader to parse
     * @return the application from the XML file
     */
    public static Application fromXml(Reader reader) throws SAXException, IOException {
        // Validation is off on this path, but well-formedness errors still stop the parse through
        // the error handler.
        Document doc = parse(reader, false);
        Element root = doc.getDocumentElement();
        // A document whose root is named anything else, for example "app", is rejected before any
        // attribute is read.
        if (!root.getNodeName().equals(APP_NODE)) {
            throw new SAXException("Root XML element is not \"" + APP_NODE + "\"");
        }
        return fromXml(root);
    }

    private static Document parse(Reader reader, boolean validate)
            throws SAXException, IOException {
        DOMParser parser = new DOMParser();
        if (validate) {
            // The validation feature is only turned on when the caller asks for it; otherwise the
            // parser keeps its default setting.
            parser.setFeature(VALIDATION_KEY, true);
        }
        // do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Warnings are logged and parsing continues, while error and fatalError rethrow. The
        // SAXParseException therefore propagates out of parser.parse to the fromXml caller.
        parser.setErrorHandler(new ErrorHandler() {

            public void warning(SAXParseException e) throws SAXException {
                Logger.getLogger(ApplicationXMLParser.class).warn(e);
            }

            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });

        InputSource source = new InputSource(reader);
        parser.parse(source);
        return parser.getDocument();
    }

    private static Application fromXml(Node root)
            throws SAXException {
        NamedNodeMap attributes = root.getAttributes();
        // The name attribute is required. versionKey is optional and is passed on as null when
        // absent.
        Node nameNode = attributes.getNamedItem(NAME_ATT);
        if (nameNode == null) {
            throw new SAXException("The " + APP_NODE + " node requires a " +
                    NAME_ATT + " attribute");
        }
        String name = nameNode.getNodeValue();
        Node versionKeyNode = attributes.getNamedItem(VERSION_KEY_ATT);
        String versionKey = null;
        if (versionKeyNode != null) {
            versionKey = versionKeyNode.getNodeValue();
        }
        // Only the root's direct children are visited. Text and comment nodes fail the
        // element-type check, and elements with other names are ignored.
        Node node = root.getFirstChild();
        String[] modules = new String[0];
        Map systemProperties = new HashMap();
        String splash = Application.DEFAULT_SPLASH;
        try {
            while (node != null) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String nodename = node.getNodeName();
                    if (nodename.equals(LOAD_NODE)) {
                        // Modules are replaced, not appended, so if two load elements appear only
                        // the modules of the last one are kept.
                        modules = load(node);
                    } else if (nodename.equals(PROPERTY_NODE)) {
                        NamedNodeMap propertyAttributes = node.getAttributes();
                        Node keyNode = propertyAttributes.getNamedItem("key");
                        Node valueNode = propertyAttributes.getNamedItem("value");
                        if (keyNode == null || valueNode == null) {
                            throw new SAXException("The property node requires" +
                                    " key and value attributes");
                        }
                        // Properties go into a HashMap, so a repeated key keeps the value of its
                        // last systemProperty element.
                        systemProperties.put(keyNode.getNodeValue(), valueNode.getNodeValue());
                    } else if (nodename.equals(SPLASH_NODE)) {
                        // A splash element without a location makes splash() return null, which
                        // replaces DEFAULT_SPLASH instead of keeping it.
                        splash = splash(node);
                    }
                }
                node = node.getNextSibling();
            }
        } catch (IllegalArgumentException e) {
            // Wrapping IllegalArgumentException keeps SAXException the only checked failure type
            // for callers of this method.
            throw new SAXException(e);
        }
        // With no load element the application gets an empty module array, and with no splash
        // element it gets DEFAULT_SPLASH.
        return new Application(name, versionKey, modules, systemProperties, splash);
    }

    private static String[] load(Node node) throws SAXException {
        Node module = node.getFirstChild();
        LinkedList out = new LinkedList();
        try {
            while (module != null) {
                // Only element children named "module" count. Other children of load are skipped.
                if (module.getNodeType() == Node.ELEMENT_NODE && module.getNodeName().equals(MODULE_NODE)) {
                    NamedNodeMap attributes = module.getAttributes();
                    Node nameNode = attributes.getNamedItem(NAME_ATT);
                    // A module element without a name is logged and dropped, so three module
                    // elements of which one lacks a name give an array of two.
                    if (nameNode != null) {
                        out.add(nameNode.getNodeValue());
                    } else {
                        Logger.getLogger(ApplicationXMLParser.class).warn("Module node encountered " +
                                "with no " + NAME_ATT + " attribute -- ignoring");
                    }
                }
                module = module.getNextSibling();
            }
        } catch (IllegalArgumentException e) {
            throw new SAXException(e);
        }
        // The list keeps document order, so modules come back in the order they are written in the
        // file.
        return (String[]) out.toArray(new String[out.size()]);
    }

    private static String splash(Node node) throws SAXException {
        NamedNodeMap attributes = node.getAttributes();
        Node locationNode = attributes.getNamedItem(LOCATION_ATT);
        String splash = null;
        if (locationNode != null) {
            splash = locationNode.getNodeValue();
        } else {
            Logger.getLogger(ApplicationXMLParser.class).warn("Splash node encountered " +
                    "with no " + LOCATION_ATT + " attribute -- ignoring");
        }
        return splash;
    }

}

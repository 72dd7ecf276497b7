/*
 * Builds a Plugin value object from a plugin definition XML file. The file-based fromXml takes the
 * plugin name and version from the enclosing directory's name, parses the file with Xerces without
 * validation and checks that the root element is "plugin". The node-based fromXml then walks the
 * root's direct child elements and hands each recognised section to a helper, which collects that
 * section's children into an array, a Configure holder or a map. Helpers throw SAXException when a
 * required attribute is absent, and any IllegalArgumentException raised while building entries is
 * rethrown as a SAXException. All methods are static and keep no state between calls.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Utility class that contains static methods for parsing plugin XML
 * definition files.
 */
class PluginXMLParser {
	private static final String XMLNS_XSI_ATT = "xmlns:xsi";
	private static final String XMLNS_ATT = "xmlns";
	/**
	 * SAX feature identifier that parse switches on only when validation is requested.
	 */
	private static final String VALIDATION_KEY = "http://xml.org/sax/features/validation";
	private static final String XMLNS = "http://www.RentarelMSC.com/Software/dtprocess/xml/args";
	private static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Group 1 is the plugin name and group 2 the three-part version. The greedy first group keeps
	 * earlier underscores in the name: "foo_bar_1.2.3" gives "foo_bar" and "1.2.3".
	 */
	private static final String PLUGIN_DIR_REGEX = "(.*)_([0-9]+\\.[0-9]+\\.[0-9]+)";
	
	/** XML node names for plugin definition files */
	private static final String PLUGIN_NODE = "plugin";
	private static final String REQUIRES_NODE = "requires";
	private static final String RUNTIME_NODE = "runtime";
	private static final String MODULES_NODE = "modules";
	private static final String CONFIGURE_NODE = "configure";
	private static final String APPLICATIONS_NODE = "applications";
	private static final String PROFILES_NODE = "profiles";
	private static final String PROPERTIES_NODE = "properties";
	private static final String IMPORT_NODE = "import";
	/**
	 * Same text as PLUGIN_NODE, but read as an attribute of import elements inside the requires
	 * section.
	 */
	private static final String PLUGIN_ATT = "plugin";
	private static final String LIBRARY_NODE = "library";
	private static final String MODULE_NODE = "module";
	private static final String CLASSNAME_ATT = "classname";
	private static final String DESCRIPTION_ATT = "description";
	private static final String SCREEN_NODE = "screen";
	private static final String WIZARD_MODEL_NODE = "wizardModel";
	private static final String APPLICATION_NODE = "application";
	private static final String PROFILE_NODE = "profile";
	/**
	 * Attribute read from import elements nested in a module element, as opposed to PLUGIN_ATT in
	 * the requires section.
	 */
	private static final String MODULE_ATT = "module";
	private static final String PROPERTY_NODE = "property";
	
	/**
	 * Static class that holds information from a particular configure node.
	 * This is needed because a configure node can have many screens or
	 * wizardModels children, but they're all defined with different node
	 * types, so we must store them up until some later time when we know that
	 * all children of the configure node have been parsed.
	 */
	private static class Configure {
		/**
		 * Both lists hold classname strings in document order, screens and models kept apart.
		 */
		LinkedList screens = new LinkedList();
		LinkedList models = new LinkedList();
		private void addScreen(String screen) {
			screens.add(screen);
		}
		private void addModel(String model) {
			models.add(model);
		}
		/**
		 * Returns a new array each call, which is empty when no screen was added.
		 */
		private String[] getScreens() {
			return (String[]) screens.toArray(new String[screens.size()]);
		}
		private String[] getModels() {
			return (String[]) models.toArray(new String[models.size()]);
		}
	}
	
	/**
	 * Utility method to parse an XML configuration file and read all the 
	 * attributes that specify properties of the plugin.
	 */
	public static Plugin fromXml(File xmlFile) throws SAXException, IOException {
		
		// Use a regular expression to ensure this directory has the
		// format of a pluginName_version directory
		String dirName = xmlFile.getParentFile().getName();
		Pattern p = Pattern.compile(PLUGIN_DIR_REGEX);
		Matcher m = p.matcher(dirName);
		if (!m.find()) {
			throw new IOException("Plugin directory " + dirName + " doesn't " +
					"conform to [pluginName]_[majorVersion].[minorVersion]." +
					"[service] naming convention");
		}
		String pluginName = m.group(1);
		// The matched group is always digits.digits.digits, so PluginVersion receives only that
		// form.
		PluginVersion version = new PluginVersion(m.group(2));
		

		// FileReader decodes with the platform default charset.
		Reader xmlReader = new FileReader(xmlFile);
		Document xmlDoc;
		try {
			// Validation is off, so document structure is checked only by the root-name test and
			// by the helpers' attribute checks.
			xmlDoc = parse(xmlReader, false);
		} finally {
			// Closed in finally so the reader is released even when parse throws.
			xmlReader.close();
		}
		Element xmlRoot = xmlDoc.getDocumentElement();

        // do a quick check if this looks correct
        if (!xmlRoot.getNodeName().equals(PLUGIN_NODE))
        	throw new SAXException("Root XML element is not \"plugin\"");
        
 
        // The node-based overload uses the definition file's parent directory as the plugin
        // directory.
        return fromXml(xmlRoot, pluginName, version, xmlFile);
	}

	/**
	 * Parse an arbitrary XML file with the following settings:
	 * <ul>
	 * <li> If setValidating is true, set validation to happen
	 * <li> Warnings are logged, errors are rethrown
	 * </ul>
	 * @param xmlReader the reader containing the XML data
	 * @param setValidating true if validation should happen as it parsed
	 * @throws SAXException if a parsing exception occurs
	 * @throws IOException in the event of an IO error
	 */
	private static Document parse(Reader xmlReader, boolean setValidating)
			throws SAXException, IOException {
		// Parse xml file
		DOMParser parser = new DOMParser();
		// When false, the feature is left at the parser's default.
		if (setValidating)
			parser.setFeature(VALIDATION_KEY, true);
		// Warnings are only logged, while errors and fatal errors escape from parser.parse as
		// SAXParseException.
		parser.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException exception) throws SAXException {
				Logger.getLogger(PluginXMLParser.class).warn(exception);
			}
			public void error(SAXParseException exception) throws SAXException {
				throw exception;
			}
			public void fatalError(SAXParseException exception) throws SAXException {
				throw exception;
			}
		});
		parser.parse(new InputSource(xmlReader));
		
		// Returns the DOM built by the parse call just above, so this must follow it.
		return parser.getDocument();
	}

	/**
	 * Static method for creating a Plugin object from a given DOM node.
	 * (A Plugin is just a data value object holding plugin properties.)
	 * 
	 * @param rootPluginNode the Node corresponding to the <code>&lt;plugin></code>
	 * node in an XML plugin definition file.
	 * @param pluginName the name of the plugin being represented here
	 * @param version the version of the plugin being represented here
	 * @param pluginFile the plugin definition file inside the plugin directory
	 * @return a Plugin objects encapsulating the information in the XML node.
	 */
	public static Plugin fromXml(Node rootPluginNode, String pluginName,
			PluginVersion version, File pluginFile) throws SAXException {
        // Only direct children of the plugin element are visited, and the check at the next step
        // skips text and comment nodes.
        Node pluginNode = rootPluginNode.getFirstChild();
        // Each section defaults to an empty array or map, so a missing section reaches Plugin as
        // empty, never null.
        Library[] libraries = new Library[0];
        Dependency[] dependencies = new Dependency[0];
        ModuleManifest[] modules = new ModuleManifest[0];
        String[] screens = new String[0];
		String[] models = new String[0];
		String[] applications = new String[0];
		String[] profiles = new String[0];
		Map properties = new HashMap();
        try {
	        while (pluginNode != null) {
	            if (pluginNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = pluginNode.getNodeName();
					// Names are compared exactly and case-sensitively, and unknown elements are
					// ignored. If a section occurs twice, the later one's result replaces the
					// earlier one.
					if (nName.equals(REQUIRES_NODE)) {
						dependencies = requires(pluginNode);
	                } else if (nName.equals(RUNTIME_NODE)) {
	                	libraries = runtime(pluginNode);
	                } else if (nName.equals(MODULES_NODE)) {
	                	modules = modules(pluginNode);
	                } else if (nName.equals(CONFIGURE_NODE)) {
	                	// Screens and models are read together from one configure element, so a
	                	// second configure element replaces both.
	                	Configure configure = configure(pluginNode);
	                	screens = configure.getScreens();
	                	models = configure.getModels();
	                } else if (nName.equals(APPLICATIONS_NODE)) {
	                	applications = applications(pluginNode);
	                } else if (nName.equals(PROFILES_NODE)) {
	                	profiles = profiles(pluginNode);
	                } else if (nName.equals(PROPERTIES_NODE)) {
	                	properties = properties(pluginNode);
		            }
	            }
	            pluginNode = pluginNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	// Wrapping means callers of this method need to handle only SAXException.
        	throw new SAXException(e);
        }
       return new Plugin(pluginName, pluginFile.getParentFile(), version,
    		   libraries, dependencies, modules, screens, models, 
    		   applications, profiles, properties);
	}

	/**
	 * Turns each import child carrying a plugin attribute into a plugin dependency, in document
	 * order.
	 */
	public static Dependency[] requires(Node requiresNode) throws SAXException {
        Node importNode = requiresNode.getFirstChild();
        LinkedList imports = new LinkedList();
        try {
	        while (importNode != null) {
	            if (importNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = importNode.getNodeName();
					if (nName.equals(IMPORT_NODE)) {
						NamedNodeMap atts = importNode.getAttributes();
						Node importName = atts.getNamedItem(PLUGIN_ATT);
						// Import elements without a plugin attribute are skipped silently rather
						// than rejected.
						if (importName != null)
							imports.add(Dependency.createPluginDependency
									(importName.getNodeValue()));
	                }
	            }
	            importNode = importNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	throw new SAXException(e);
        }
        return (Dependency[]) imports.toArray(
        		new Dependency[imports.size()]);
	}
	
	/**
	 * Builds one Library per library child. A name attribute is required and native is optional.
	 */
	public static Library[] runtime(Node runtimeNode) throws SAXException {
        Node libraryNode = runtimeNode.getFirstChild();
        LinkedList libraries = new LinkedList();
        try {
	        while (libraryNode != null) {
	            if (libraryNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = libraryNode.getNodeName();
					if (nName.equals(LIBRARY_NODE)) {
						NamedNodeMap atts = libraryNode.getAttributes();
						Node libName = atts.getNamedItem("name");
						if (libName == null)
							throw new SAXException("A library node must have a "
									+ "name attribute");
						Node libNative = atts.getNamedItem("native");
						boolean isNative = false;
						if (libNative != null)
							isNative = Boolean.valueOf(libNative.getNodeValue()).booleanValue();
						libraries.add(new Library(libName.getNodeValue(), isNative));
	                }
	            }
	            libraryNode = libraryNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	throw new SAXException(e);
        }
        return (Library[]) libraries.toArray(
        		new Library[libraries.size()]);
	}
	
	/**
	 * Builds one ModuleManifest per module child, with its classname, its description and its own
	 * nested imports.
	 */
	public static ModuleManifest[] modules(Node modulesNode) throws SAXException {
        Node moduleNode = modulesNode.getFirstChild();
        LinkedList moduleManifests = new LinkedList();
        try {
	        while (moduleNode != null) {
	            if (moduleNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = moduleNode.getNodeName();
					if (nName.equals(MODULE_NODE)) {
						NamedNodeMap atts = moduleNode.getAttributes();
						Node classnameNode = atts.getNamedItem(CLASSNAME_ATT);
						Node descriptionNode = atts.getNamedItem(DESCRIPTION_ATT);
						// The exception raised here is not an IllegalArgumentException, so it
						// propagates unwrapped.
						if (classnameNode == null)
							throw new SAXException("A module node must have a "
									+ "classname attribute");
						String classname = classnameNode.getNodeValue();
						// An absent description becomes the empty string rather than null.
						String description = "";
						if (descriptionNode != null)
							description = descriptionNode.getNodeValue();
						// Nested imports come only from this module element's children, not from
						// the plugin-level requires section.
						Dependency[] moduleImports = moduleImports(moduleNode);
						moduleManifests.add(new ModuleManifest(classname, description,
								moduleImports));
	                }
	            }
	            moduleNode = moduleNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	throw new SAXException(e);
        }
        return (ModuleManifest[]) moduleManifests.toArray(
        		new ModuleManifest[moduleManifests.size()]);
	}

	/**
	 * Collects module dependencies from import children that carry a module attribute. Imports
	 * without one are skipped, and a module with no imports yields an empty array.
	 */
	public static Dependency[] moduleImports(Node moduleNode) throws SAXException {
        Node importNode = moduleNode.getFirstChild();
        LinkedList imports = new LinkedList();
        try {
	        while (importNode != null) {
	            if (importNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = importNode.getNodeName();
					if (nName.equals(IMPORT_NODE)) {
						NamedNodeMap atts = importNode.getAttributes();
						Node importClassname = atts.getNamedItem(MODULE_ATT);
						if (importClassname != null) {
							imports.add(Dependency.createModuleDependency
									(importClassname.getNodeValue()));
						}
	                }
	            }
	            importNode = importNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	throw new SAXException(e);
        }
        return (Dependency[]) imports.toArray(
        		new Dependency[imports.size()]);
	}

	/**
	 * Screen and wizardModel children each need a classname attribute. Other child elements are
	 * ignored.
	 */
	private static Configure configure(Node configureNode) throws SAXException {
        Node childNode = configureNode.getFirstChild();
        Configure configure = new Configure();
        try {
	        while (childNode != null) {
	            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = childNode.getNodeName();
					if (nName.equals(SCREEN_NODE)) {
						NamedNodeMap atts = childNode.getAttributes();
						Node classnameNode = atts.getNamedItem(CLASSNAME_ATT);
						if (classnameNode == null)
							throw new SAXException("A module node must have a "
									+ "classname attribute");
						// Screens are kept in document order, separately from models.
						configure.addScreen(classnameNode.getNodeValue());
					} else if (nName.equals(WIZARD_MODEL_NODE)) {
						NamedNodeMap atts = childNode.getAttributes();
						Node classnameNode = atts.getNamedItem(CLASSNAME_ATT);
						if (classnameNode == null)
							throw new SAXException("A module node must have a "
									+ "classname attribute");
						// Models are kept in document order, separately from screens.
						configure.addModel(classnameNode.getNodeValue());
		            }
	            }
	            childNode = childNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	throw new SAXException(e);
        }
        return configure;
	}

	/**
	 * Returns the name attribute of each application child in document order. A child without a
	 * name throws SAXException.
	 */
	private static String[] applications(Node applicationsNode) throws SAXException {
        Node applicationNode = applicationsNode.getFirstChild();
        LinkedList applications = new LinkedList();
        try {
	        while (applicationNode != null) {
	            if (applicationNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = applicationNode.getNodeName();
					if (nName.equals(APPLICATION_NODE)) {
						NamedNodeMap atts = applicationNode.getAttributes();
						Node nameNode = atts.getNamedItem("name");
						if (nameNode == null)
							throw new SAXException("A module node must have a "
									+ "classname attribute");
						applications.add(nameNode.getNodeValue());
					}
	            }
	            applicationNode = applicationNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	throw new SAXException(e);
        }
        return (String[]) applications.toArray(new String[applications.size()]);
	}

	/**
	 * Returns the name attribute of each profile child in document order. A child without a name
	 * throws SAXException.
	 */
	private static String[] profiles(Node profilesNode) throws SAXException {
        Node profileNode = profilesNode.getFirstChild();
        LinkedList profiles = new LinkedList();
        try {
	        while (profileNode != null) {
	            if (profileNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = profileNode.getNodeName();
					if (nName.equals(PROFILE_NODE)) {
						NamedNodeMap atts = profileNode.getAttributes();
						Node nameNode = atts.getNamedItem("name");
						if (nameNode == null)
							throw new SAXException("A module node must have a "
									+ "classname attribute");
						profiles.add(nameNode.getNodeValue());
					}
	            }
	            profileNode = profileNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	throw new SAXException(e);
        }
        return (String[]) profiles.toArray(new String[profiles.size()]);
	}

	/**
	 * Reads property children into a name-to-value map. Both attributes must be present, but
	 * either may be an empty string.
	 */
	private static Map properties(Node propertiesNode) throws SAXException {
        Node propertyNode = propertiesNode.getFirstChild();
        Map properties = new HashMap();
        try {
	        while (propertyNode != null) {
	            if (propertyNode.getNodeType() == Node.ELEMENT_NODE) {
	                String nName = propertyNode.getNodeName();
					if (nName.equals(PROPERTY_NODE)) {
						NamedNodeMap atts = propertyNode.getAttributes();
						Node nameNode = atts.getNamedItem("name");
						Node valueNode = atts.getNamedItem("value");
						if (nameNode == null || valueNode == null)
							throw new SAXException("A property node must have "
									+ "name and value attributes");
						// A repeated name overwrites the earlier value, so for name="a" value="1"
						// followed by name="a" value="2" the map holds a→2.
						properties.put(nameNode.getNodeValue(), valueNode.getNodeValue());
					}
	            }
	            propertyNode = propertyNode.getNextSibling();
	        }
        } catch (IllegalArgumentException e) {
        	throw new SAXException(e);
        }
        // The map has no ordering, so the document order of properties is not kept.
        return properties;
	}
}

/*
 * Saves a ProcessingHistory to an XML file and reads one back. Writing builds a DOM with a
 * processingHistory root and one step element per step in list order, then serializes it indented.
 * Each step element holds the process name, the date as milliseconds since the epoch, the log name
 * and an optional header. Reading parses with external entities and DTD loading turned off, turns
 * each step element under the root into a Step, and rejects steps that lack a process, date or
 * log.
 */
package rentarel.ssi.dtrek;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ProcessingHistoryXmlCodec {
	private static final Logger LOGGER = Logger.getLogger(ProcessingHistoryXmlCodec.class);
	
	private static final String NODE_STEP = "step";
	private static final String NODE_PROCESS = "process";
	private static final String NODE_DATE = "date";
	private static final String NODE_LOG = "log";
	private static final String NODE_HEADER = "header";

	/**
	 * Closes the file even when writing fails; an existing file is overwritten.
	 */
	public static void toXml(ProcessingHistory history, File xmlFile) throws IOException {
		OutputStream out = new FileOutputStream(xmlFile);
		try {
			toXml(history, out);
		} finally {
			out.close();
		}
	}
	
	/**
	 * Leaves the given stream open; the File variant is the one that closes it.
	 */
	public static void toXml(ProcessingHistory history, OutputStream xmlFile) throws IOException {
		DOMImplementation impl = DOMImplementationImpl.getDOMImplementation();
		Document document = impl.createDocument(null, "processingHistory", null);
		Element documentElement = document.getDocumentElement();
		documentElement.setAttribute("xmlns", "http://www.vendor.example/Software/jdtprocess/xml/scan");
		toXml(history, documentElement, document);
		
		OutputFormat of = new OutputFormat(document);
		of.setIndenting(true);
		XMLSerializer serializer = new XMLSerializer(xmlFile, of);
		serializer.serialize(document);
	}
	
	/**
	 * Appends one step element per step; a null header is left out rather than written empty, and
	 * the reader treats its absence as no header.
	 */
	private static Element toXml(ProcessingHistory history, Element doc, Document document) {
		for (Iterator it = history.iterator(); it.hasNext();) {
			ProcessingHistory.Step step = (ProcessingHistory.Step) it.next();
			Element stepElement = document.createElement(NODE_STEP);
			stepElement.appendChild(createTextElement(NODE_PROCESS, step.getProcess().getName(), document));
			stepElement.appendChild(createTextElement(NODE_DATE, String.valueOf(step.getDate().getTime()), document));
			stepElement.appendChild(createTextElement(NODE_LOG, step.getLog(), document));
			if (step.getHeader() != null) {
				stepElement.appendChild(createTextElement(NODE_HEADER, step.getHeader(), document));
			}
			doc.appendChild(stepElement);
		}
		return doc;
	}
	
	private final static Element createTextElement(String name, String value, Document document) {
		Element root = document.createElement(name);
		root.appendChild(document.createTextNode(value));
		return root;
	}
	
	/**
	 * The history's processing directory becomes the folder that holds the file, so log and header
	 * names resolve next to history.xml.
	 */
	public static ProcessingHistory createFromXML(final File historyFile) throws SAXException, IOException {
		InputStream in = new FileInputStream(historyFile);
		try {
			return createFromXML(in, historyFile.getParentFile());
		} finally {
			in.close();
		}
	}
	
	public static ProcessingHistory createFromXML(final InputStream historyFileIS, File processingDirectory) throws SAXException, IOException {
		DOMParser parser = new DOMParser(); 
		// do not resolve external entities or DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Warnings are only logged, while recoverable and fatal errors are thrown, so malformed
		// XML reaches the caller as a SAXException.
		parser.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException exception) throws SAXException {
				LOGGER.warn("SAX error", exception);
			}
			public void error(SAXParseException exception) throws SAXException {
				throw exception;
			}
			public void fatalError(SAXParseException exception) throws SAXException {
				throw exception;
			}
		});
		parser.parse(new InputSource(historyFileIS));
			
		return create(parser.getDocument().getDocumentElement(), processingDirectory);
	}
	
	/**
	 * Only element children named step count; text, comments and other elements under the root are
	 * skipped, and document order becomes list order.
	 */
	private static ProcessingHistory create(final Node node, File processingDirectory) throws SAXException {
		Node child = node.getFirstChild();
		
		LinkedList history = new LinkedList();
		
		while (child != null) {
			if (child.getNodeType() != Element.ELEMENT_NODE) {
				child = child.getNextSibling();
			} else {
				if (child.getNodeName().equals(NODE_STEP)) {
					history.add(createStep(child));
				}
				
				child = child.getNextSibling();
			}
		}
		
		return new ProcessingHistory(processingDirectory, history);
	}
	
	/**
	 * Takes each known child's first child value. An empty element has none and is ignored,
	 * unknown elements are skipped, and a repeated element overrides the earlier one.
	 */
	private static ProcessingHistory.Step createStep(Node node) throws SAXException {
		Node child = node.getFirstChild();
		
		String log = null;
		String header = null;
		DtProcess process = null;
		Date date = null;
		while (child != null) {
			if (child.getNodeType() != Element.ELEMENT_NODE) {
				child = child.getNextSibling();
			} else {
				String nodename = child.getNodeName();
				
				if (nodename.equals(NODE_PROCESS) && child.getFirstChild() != null) {
					process = DtProcess.valueOf(child.getFirstChild().getNodeValue());
				} else if (nodename.equals(NODE_DATE) && child.getFirstChild() != null) {
					// A non-numeric date throws NumberFormatException, which passes out of this
					// method as an unchecked exception rather than a SAXException.
					date = new Date(Long.parseLong(child.getFirstChild().getNodeValue()));
				} else if (nodename.equals(NODE_LOG) && child.getFirstChild() != null) {
					log = child.getFirstChild().getNodeValue();
				} else if (nodename.equals(NODE_HEADER) && child.getFirstChild() != null) {
					header = child.getFirstChild().getNodeValue();
				}

				child = child.getNextSibling();
			}
		}
		
		// Process, date and log are required, and any one missing aborts the whole load; header
		// stays optional.
		if (process == null) {
			throw new SAXException("No process is found in the step");
		}
		if (date == null) {
			throw new SAXException("No process is found in the step");
		}
		if (log == null) {
			throw new SAXException("No log file is found in the step");
		}
		return new ProcessingHistory.Step(process, date, log, header);
	}
}

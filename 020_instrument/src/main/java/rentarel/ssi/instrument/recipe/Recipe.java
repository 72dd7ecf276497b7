package rentarel.ssi.instrument.recipe;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.ScanXmlDecoder;
import rentarel.ssi.corex.singlextal.ScanXmlEncoder;
import rentarel.ssi.corex.singlextal.Schedule;

/**
 * Collection strategy recipe.  A recipe is simply a list of low-resolution images
 * to collect plus a list of scans for the actual collection.  Both lists are
 * represented by Schedule instances.
 */
public class Recipe {
	
	/**
	 * Element names shared by toXml and createFromXML. toXml writes "screening", "collection" and
	 * "processing" as literals, so these constants must keep the same spelling.
	 */
	private static final String SCREENING = "screening";
	private static final String INDEXING = "indexing";
	private static final String COLLECTION = "collection";
	private static final String PROCESSING = "processing";
	private static final String PROC_ARGUMENTS = "arguments";
	private static final String INDEXING_ON = "indexingOn";
	private static final String PROCESSING_ON = "processingOn";
	private static final String PROC_DATA_DIR = "procDataDir";
	private static final String PROC_DATA_DIR_PARENT = "procDataDirParent";
	
	/**
	 * Each instance adds itself to ProcDirParent.all when created, so getAll lists IMAGE then
	 * WORKING. The name is what gets written to and read back from the recipe XML.
	 */
	public static final ProcDirParent IMAGE = new ProcDirParent ("Image");
	public static final ProcDirParent WORKING = new ProcDirParent ("Working");

	private Schedule screen;
	private Schedule collect;
	private ProcDirParent procDirParent = Recipe.IMAGE;
	private File procDir = new File ("");
	private boolean index = true;
	private boolean process = true;
	
	/**
	 * Get an array of the possible ProcDirParent values.
	 * @return the possible values in an array
	 */
	public static final ProcDirParent [] getPossibleProcDirParents ()
	{
		return ProcDirParent.getAll();
	}

	/**
	 * Constructor.
	 * @param screen scans to use for screening (indexing)
	 * @param collect scans to be used for collection
	 */
	public Recipe (Schedule screen, Schedule collect)
	{
		this.screen = screen;
		this.collect = collect;
	}

	/**
	 * Get the collection scans (after which data reduction will take place).
	 * @return the collection scans
	 */
	public Schedule getCollect ()
	{
		return collect;
	}

	/**
	 * Get the render scans (for indexing).
	 * @return the render scans.
	 */
	public Schedule getScreen ()
	{
		return screen;
	}
	
	/**
	 * Replace the collection schedule with another.
	 * @param collect new collection schedule
	 */
	public void setCollect (Schedule collect)
	{
		this.collect = collect;
	}
	
	/**
	 * Set the screening (rendering) schedule.
	 * @param screen new screening schedule
	 */
	public void setScreen (Schedule screen)
	{
		this.screen = screen;
	}
	
	/**
	 * Get index on/off.
	 * @return true if indexing set
	 */
	public boolean getIndex ()
	{
		return index;
	}
	
	/**
	 * Get process data on/off
	 * @return true if processing is on
	 */
	public boolean getProcess ()
	{
		return process;
	}
	
	/**
	 * Set indexing on/off.
	 * @param index boolean
	 */
	public void setIndex (boolean index)
	{
		this.index = index;
	}
	
	/**
	 * Set process data on/off.
	 * @param process boolean
	 */
	public void setProcess (boolean process)
	{
		this.process = process;
	}

	/**
	 * Get the location of the output files from processing.
	 * Can be specified as a relative path.
	 * @return the procDir
	 */
	public File getProcDir() {
		return procDir;
	}
	
	/**
	 * Get the parent of the location of the output files from processing.
	 * By default this is the directory containing the image files, but an
	 * alternative is the working directory.
	 * @return the procDirParent
	 */
	public ProcDirParent getProcDirParent() {
		return procDirParent;
	}

	/**
	 * Set the location of the output files from processing.
	 * @param procDir the procDir to set
	 */
	public void setProcDir(File procDir) {
		this.procDir = procDir;
	}

	/**
	 * Set the parent of the location of the output files from processing.
	 * By default this is the directory containing the image files, but an
	 * alternative is the working directory.
	 * @param procDirParent the procDirParent to set
	 */
	public void setProcDirParent(ProcDirParent procDirParent) {
		this.procDirParent = procDirParent;
	}
	
	/**
	 * Get the location of the output files from processing, with a full
	 * absolute path.
	 * @return the output directory
	 */
	public File getProcDirAbsolute ()
	{
		// An absolute procDir is used as is. A relative one is resolved against the directory
		// chosen by procDirParent. For example, "proc" with WORKING and working directory
		// /data/work gives /data/work/proc.
		if (procDir.isAbsolute())
			return procDir;
		File parent = getParent(procDirParent);
		return new File (parent, procDir.toString());
	}

	/**
	 * Write this recipe in Xml format.
	 * @param file file to dump XML into
	 * @param encoder ScanXmlEncoder that knows how to serialize the scans
	 * @throws IOException
	 */
	public void toXml (File file, ScanXmlEncoder encoder) throws IOException
	{
		DOMImplementation impl = DOMImplementationImpl.getDOMImplementation();
		String xmlns = "http://www.RentarelMSC.com/Software/CrystalLite/xml/recipe";
		// The namespace declarations are also set as plain attributes on the root so that they
		// appear in the serialized file.
		Document doc = impl.createDocument(xmlns, "recipe", null);
		Element root = doc.getDocumentElement();
		root.setAttribute("xmlns", xmlns);
		root.setAttribute("xmlns:scan", "http://www.RentarelMSC.com/Software/CrystalLite/xml/scan");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		toXml (root, doc, encoder);
		
		OutputFormat fmt = new OutputFormat (doc);
		fmt.setIndenting(true);
		// The stream is closed in the finally block even when serialization throws.
		FileOutputStream out = new FileOutputStream(file);
		try {
			XMLSerializer ser = new XMLSerializer (out, fmt);
			ser.serialize(doc);
		}
		finally {
			out.close();
		}
	}

	/**
	 * Add Xml to the given element to reflect the state of this recipe.
	 * @param elem Element to be extended
	 * @param doc Document serving as the factory
	 * @param encoder ScanXmlEncoder to be used apply the scans
	 * @return elem.
	 */
	public Element toXml (Element elem, Document doc, ScanXmlEncoder encoder)
	{
		// Order matters: createFromXML only searches forward through siblings. Screening must come
		// before collection, collection before processing, and the processing children must stay
		// in the order written here.
		Element screen = doc.createElement("screening");
		Element screenschedule = doc.createElement("schedule");
		// Each schedule element declares the scan namespace as its default.
		screenschedule.setAttribute("xmlns", "http://www.RentarelMSC.com/Software/CrystalLite/xml/scan");
		screen.appendChild (encoder.toXml (this.screen, screenschedule, doc));
		elem.appendChild(screen);
		
		Element collect = doc.createElement("collection");
		Element collectschedule = doc.createElement("schedule");
		collectschedule.setAttribute("xmlns", "http://www.RentarelMSC.com/Software/CrystalLite/xml/scan");
		collect.appendChild(encoder.toXml(this.collect, collectschedule, doc));
		elem.appendChild(collect);
		
		Element procelem = doc.createElement("processing");
		procelem.appendChild(createTextElement (INDEXING_ON, Boolean.toString(index), doc));
		procelem.appendChild(createTextElement (PROCESSING_ON, Boolean.toString(process), doc));
		procelem.appendChild(createTextElement (PROC_DATA_DIR, procDir.toString(), doc));
		// toString gives the name that ProcDirParent.valueOf matches on reading.
		procelem.appendChild(createTextElement (PROC_DATA_DIR_PARENT, procDirParent.toString(), doc));
		// This element is written empty, but the reader looks for it, so it must stay.
		procelem.appendChild(doc.createElement(PROC_ARGUMENTS));
		elem.appendChild(procelem);
		
		return elem;
	}

	/**
	 * Create a leaf element given a name and the text it contains.
	 * @param tag name of the element/tag
	 * @param text text it contains
	 * @return the new element.
	 */
	private Element createTextElement (String tag, String text, Document doc)
	{
		Element elem = doc.createElement(tag);
		elem.appendChild(doc.createTextNode(text));
		return elem;
	}
	
	/**
	 * Create a recipe from an InputStream.
	 * @param in stream to be parsed
	 * @param decoder ScanXmlDecoder to be used to create the scans
	 * @return the new recipe
	 * @throws SAXException for parsing problems
	 * @throws IOException for input problems
	 */
	public static Recipe createFromXML (InputStream in, ScanXmlDecoder decoder) 
			throws SAXException, IOException {
		DOMParser parser = new DOMParser ();
		// Warnings are only logged. Errors and fatal errors are rethrown, so parsing stops and no
		// recipe is returned.
		parser.setErrorHandler(new ErrorHandler () {
			
			public void warning (SAXParseException ex) throws SAXException {
				Logger.getLogger(Recipe.class).error("SAX error", ex);
			}
			
			public void error (SAXParseException ex) throws SAXException {
				throw ex;
			}
			
			public void fatalError (SAXParseException ex)
					throws SAXException {
				throw ex;
			}
		} );
		// external entities and DTDs are not needed to read a recipe
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.parse(new InputSource (in));

		// Each lookup below starts from the element found before it and moves forward. If an
		// expected element is absent, getElement runs past the last sibling and throws
		// NullPointerException.
		Element root = parser.getDocument().getDocumentElement();
		
		Element screenelem = getElement (root.getFirstChild(), SCREENING);
		Element screenschedule = getElement (screenelem.getFirstChild(), "schedule");
		Schedule screen = decoder.createSchedule(screenschedule);
		
		// The search starts at the screening element itself, which does not match, and then
		// continues with its following siblings.
		Element collectelem = getElement (screenelem, COLLECTION);
		Element collectschedule = getElement (collectelem.getFirstChild(), "schedule");
		Schedule collect = decoder.createSchedule(collectschedule);
		
		// processing
		Element procelem = getElement (collectelem, PROCESSING);
		Element indexingOn = getElement (procelem.getFirstChild(), INDEXING_ON);
		// Boolean.valueOf yields true only for "true", ignoring case; any other text gives false.
		// The element must contain text.
		boolean index = Boolean.valueOf (indexingOn.getFirstChild().getNodeValue()).booleanValue();
		Element processingOn = getElement (indexingOn, PROCESSING_ON);
		boolean process = Boolean.valueOf (processingOn.getFirstChild().getNodeValue()).booleanValue();
		Element procdirelem = getElement (processingOn, PROC_DATA_DIR);
		String procdirstr = "";
		// procDataDir may be written with no text, so a missing text node leaves the path as "".
		if (procdirelem.getFirstChild() != null) {
			String str = procdirelem.getFirstChild().getNodeValue();
			if (str != null)
				procdirstr = str;
		}
		Element procdirparentelem = getElement (procdirelem, PROC_DATA_DIR_PARENT);
		// Unlike procDataDir, this element must contain text.
		String procdirparentstr = procdirparentelem.getFirstChild().getNodeValue();
		// the arguments element is located but not used
		getElement (procdirparentelem, PROC_ARGUMENTS);
		
		Recipe recipe = new Recipe (screen, collect);
		recipe.setIndex(index);
		recipe.setProcess(process);
		recipe.setProcDir(new File (procdirstr));
		// An unknown name gives null, which falls back to IMAGE.
		ProcDirParent pdp = ProcDirParent.valueOf(procdirparentstr); 
		if (pdp == null) {
			pdp = IMAGE;
		}
		recipe.setProcDirParent(pdp);
		return recipe;
	}
	
	/**
	 * Returns the first element named name, starting with node itself and then its following
	 * siblings. At least one such element must follow, or this throws NullPointerException.
	 */
	private static Element getElement (Node node, String name)
	{
		while (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals(name))
			node = node.getNextSibling();
		return (Element) node;
	}
	
	/**
	 * IMAGE uses the parent directory of the first scan template, taken from screening or else
	 * collection. It falls back to the working directory when both schedules are empty or the
	 * template is null. WORKING always gives the working directory.
	 */
	private File getParent (ProcDirParent parent)
	{
		File parentfile = null;
		File workingdir = WorkingDirectoryModule.getInstance().getWorkingDirectory();
		if (parent == IMAGE) {
			// this is very brittle, because it assumes files are all in the same place
			ScanTemplate template = null;
			if (screen.size() > 0)
				template = screen.get(0).getTemplate();
			else if (collect.size() > 0)
				template = collect.get(0).getTemplate();
			if (template == null)
				parentfile = workingdir;
			else
				parentfile = template.getParentFileAbsolute(workingdir);
		}
		else 
			parentfile= workingdir;
		return parentfile;
	}
	
	/**
	 * Fixed set of values. The constructor is private, so only Recipe creates instances.
	 */
	public static class ProcDirParent {
		static final List all = new LinkedList ();
		private final String name;
		
		static ProcDirParent [] getAll ()
		{
			return (ProcDirParent []) all.toArray(new ProcDirParent [all.size()]);
		}
		
		/**
		 * Returns null for a name that matches no value, including null. If two values shared a
		 * name, the last one registered would win.
		 */
		public static ProcDirParent valueOf (String str)
		{
			ProcDirParent pdp = null;
			for (Iterator i=all.iterator(); i.hasNext(); ) {
				ProcDirParent p = (ProcDirParent) i.next();
				if (p.name.equals(str))
					pdp = p;
			}
			return pdp;
		}
		
		private ProcDirParent (String name)
		{
			this.name = name;
			all.add(this);
		}
		
		public String toString ()
		{
			return name;
		}
	}
}

package rentarel.ssi.imageio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Metadata container for CCD image data.
 */
public class CcdMetadata extends SsiMetadata
{
    /**
     *  Basic Metadata info.
     */
    static final boolean standardMetadataFormatSupported =
            false;

    /**
     * The name of the native metadata format.
     */
    static final String nativeMetadataFormatName =
            "rentarel.ssi.imageio.CcdMetadata_1.0";

    /**
     * The fully qualified name of the class implementing the native
     * metadata format.
     */
    static final String nativeMetadataFormatClassName =
            "rentarel.ssi.imageio.CcdMetadata";

    /**
     * Additional metadata format names supported by this package.
     */
    static final String[] extraMetadataFormatNames =
            null;

    /**
     * Additional metadata format class names supported by this package.
     */
    static final String[] extraMetadataFormatClassNames =
            null;

    /** The list of keyword names from the CCD header. */
    List keywords = new ArrayList();

    /** The list of keywords values from the CCD header. */
    List values = new ArrayList();

    /**
     * Constructs a metadata object for the native CCD metadata format.
     * These metadata objects are not read-only.
     */
    public CcdMetadata()
    {
        // The standard metadata format is not offered; only the native CcdMetadata_1.0 format and
        // its class name are declared.
        super(standardMetadataFormatSupported,
                nativeMetadataFormatName,
                nativeMetadataFormatClassName,
                extraMetadataFormatNames,
                extraMetadataFormatClassNames);
    }

    /** Always returns <code>false</code>.
     */
    @Override
	public boolean isReadOnly()
    {
        // Because this returns false, callers may use mergeTree and reset.
        return false;
    }

    /**
     * Returns an IIOMetadataNode representing the CcdMetadata.
     * @param formatName The name of the desired metadata format.
     * @return An IIOMetaDataNode whose children are the keyword/value
     * pairs of the CcdMetadata.
     * @throws IllegalArgumentException If <code>formatName</code> is not
     *         <code>nativeMetadataFormatName</code>.
     */
    @Override
	public Node getAsTree(String formatName)
    {
        //Test for bad name or super class assumptions
        if (!formatName.equals(nativeMetadataFormatName))
            throw new IllegalArgumentException("Bad format name!");

        //Get the super-class node and iterators
        IIOMetadataNode root = (IIOMetadataNode)super.getAsTree(formatName);
        // keywords and values are parallel lists: the value at an index belongs to the keyword at
        // that index. They must stay the same length, because v.next() is called once for every
        // keyword.
        Iterator k = keywords.iterator(),
                v = values.iterator();

        //For each object in the list, create a new child in the root node
        IIOMetadataNode node;
        // Pairs are appended after whatever children the superclass tree already holds, in list
        // order.
        while (k.hasNext())
        {
            //Create the node with the specified format name
            node = new IIOMetadataNode("KeywordValuePair");

            //Pull out the key
            node.setAttribute("keyword", (String)k.next());
            // Both lists must hold Strings; any other entry throws ClassCastException here.
            node.setAttribute("value", (String)v.next());

            //Add the child node
            root.appendChild(node);
        }

        return root;
    }

    /**
     * Merges the keyword/value pairs of the given tree into this
     * CcdMetadata.
     * @param formatName The name of the metadata format of the tree.
     * @param root The root node of the tree.
     * @throws IllegalArgumentException If <code>formatName</code> is not
     *         <code>nativeMetadataFormatName</code>.
     * @throws IIOInvalidTreeException If the tree is not valid.
     */
    @Override
	public void mergeTree(String formatName, Node root)
            throws javax.imageio.metadata.IIOInvalidTreeException
    {
        //Test for bad name or super class assumptions
        if (!formatName.equals(nativeMetadataFormatName))
            throw new IllegalArgumentException("Bad format name!");

        //Make sure has internal node kind
        Node n = root;
        // The root must carry the format name itself, not "KeywordValuePair".
        if (!n.getNodeName().equals(nativeMetadataFormatName))
            fatal(n, "Root must be " + nativeMetadataFormatName);

        //For each child of the root, add the keyword and value
        //Assumes one string per child, with "keyword" and "value" prop's
        n = n.getFirstChild();
        NamedNodeMap atrs;
        Node k, v;
        // Merging appends and never clears, so existing pairs stay and a repeated keyword is
        // stored again. If a later child is rejected, pairs added from earlier children remain.
        while (n != null)
        {
            //A sanity checks
            if (!n.getNodeName().equals("KeywordValuePair"))
                fatal(n, "Node name not KeywordValuePair!");

            //Grab the property nodes
            atrs = n.getAttributes();
            // For attribute nodes getNodeValue yields the attribute's value.
            k = atrs.getNamedItem("keyword");
            v = atrs.getNamedItem("value");

            //A sanity check and extraction of values
            if ((k == null) || (v == null))
                fatal(n, "Keyword or value missing!");

            //Add
            keywords.add(k.getNodeValue());
            // Added straight after its keyword so both lists keep the same length and index.
            values.add(v.getNodeValue());

            n = n.getNextSibling();
        }
    }

    /**
     * Resets all state info of this object to its default values.
     */
    @Override
	public void reset()
    {
        // New lists are assigned rather than the old ones cleared.
        keywords = new ArrayList();
        values = new ArrayList();
    }

    /**
     * Returns a <code>CcdMetadataFormat</code> object
     * for the given format name.
     * @param formatName The appropriate name for header.
     * @return A <code>CcdMetadataFormat</code> object.
     * @throws IllegalArgumentException If <code>formatName</code> is not
     * <code>nativeMetadataFormatName</code>.
     */
    @Override
	public IIOMetadataFormat getMetadataFormat(String formatName)
    {
        // A null name throws NullPointerException, not IllegalArgumentException.
        if (!formatName.equals(nativeMetadataFormatName))
            throw new IllegalArgumentException("Bad format name!");

        return CcdMetadataFormat.instance();
    }

    /**
     * Throws an IIOInvalidTreeException with an appropriate message.
     * @param node A node in the DOM tree, or null.
     * @param reason A String indicating what went wrong.
     */
    private void fatal(Node node, String reason)
            throws IIOInvalidTreeException
    {
        // This always throws, so code after a fatal call never runs once a check has failed.
        throw new IIOInvalidTreeException(reason, node);
    }
    
}

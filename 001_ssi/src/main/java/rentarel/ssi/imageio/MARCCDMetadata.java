/*
 * Holds image metadata as two parallel lists of keyword and value strings, and exposes them
 * through the Image I/O tree API in a single native format. getAsTree adds one KeywordValuePair
 * element per list entry under the root node built by the superclass. mergeTree appends pairs read
 * back from a tree of that shape, and reset starts both lists empty. The element layout matches
 * MARCCDMetadataFormat, which getMetadataFormat returns. The methods that take a format name
 * accept only the native name and throw IllegalArgumentException for any other.
 */
package rentarel.ssi.imageio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MARCCDMetadata extends SsiMetadata
{
   static final boolean standardMetadataFormatSupported = false;
   static final String nativeMetadataFormatName = "rentarel.ssi.imageio.MARCCDMetadata_1.0";
   static final String nativeMetadataFormatClassName = "rentarel.ssi.imageio.MARCCDMetadata";
   static final String [] extraMetadataFormatNames = null;
   static final String [] extraMetadataFormatClassNames = null;
   /**
    * Keyword strings; the entry at index i pairs with the entry at index i of values, so both
    * lists must always grow together.
    */
   List keywords;
   List values;
   public MARCCDMetadata()
   {
      super(  false,
              nativeMetadataFormatName,
              nativeMetadataFormatClassName,
              extraMetadataFormatNames,
              extraMetadataFormatClassNames);
      keywords = new ArrayList();
      values = new ArrayList();

   }

   /**
    * Lets a subclass pass its own format names, but getAsTree, mergeTree and getMetadataFormat
    * still compare against this class's nativeMetadataFormatName constant.
    */
   public MARCCDMetadata(boolean standardMetadataFormatSupported,
              String nativeMetadataFormatName,
              String nativeMetadataFormatClassName,
              String [] extraMetadataFormatNames,
              String [] extraMetadataFormatClassNames)
   {
      super(  standardMetadataFormatSupported,
              nativeMetadataFormatName,
              nativeMetadataFormatClassName,
              extraMetadataFormatNames,
              extraMetadataFormatClassNames);
      keywords = new ArrayList();
      values = new ArrayList();
   }
   /**
    * Returning false allows callers to change the lists through mergeTree and reset.
    */
   public boolean isReadOnly()
   {
      return false;
   }
   public Node getAsTree(String formatName)
   {
      if (formatName.equals(nativeMetadataFormatName))
      {
         IIOMetadataNode root = (IIOMetadataNode)super.getAsTree(formatName);
         // Walks both lists in step; the loop is driven by keywords, so values needs at least as
         // many entries.
         Iterator iter1 = keywords.iterator();
         Iterator iter2 = values.iterator();
         while (iter1.hasNext())
         {
            IIOMetadataNode child = new IIOMetadataNode("KeywordValuePair");
            String keyword = (String)iter1.next();
            child.setAttribute("keyword", keyword);
            child.setAttribute("value", (String)iter2.next());
            root.appendChild(child);
         }
         return root;
      }
      throw new IllegalArgumentException("Bad format name!");
   }
   public void mergeTree(String formatName, Node root)
                         throws IIOInvalidTreeException
   {
      if (formatName.equals(nativeMetadataFormatName))
      {
         Node firstChild;
         // The tree root must carry the native format name; otherwise IIOInvalidTreeException is
         // thrown and nothing is merged.
         if (root.getNodeName().equals(nativeMetadataFormatName))
         {
            firstChild = root.getFirstChild();
         }
         else
         {
            fatal(root, "Root must be " + nativeMetadataFormatName);
            return;
         }
         Node child;
         // Every child, including a DOM text node whose name is #text, must be a KeywordValuePair
         // element with both attributes. The first bad child stops the merge, but pairs taken from
         // earlier children stay in the lists.
         for (child = firstChild; child != null; child = child.getNextSibling())
         {
            String name = child.getNodeName();
            if (!name.equals("KeywordValuePair"))
            {
               fatal(child, "Node name not KeywordValuePair!");
            }
            NamedNodeMap attributes = child.getAttributes();
            Node keyword_node = attributes.getNamedItem("keyword");
            Node value_node = attributes.getNamedItem("value");
            if (keyword_node == null || value_node == null)
            {
               fatal(child, "Keyword or value missing!");
            }
            // Pairs are appended, not replaced, so a repeated keyword or a tree merged twice
            // leaves duplicates.
            keywords.add(keyword_node.getNodeValue());
            values.add(value_node.getNodeValue());
         }
         return;
      }
      throw new IllegalArgumentException("Bad format name!");
   }
   public void reset()
   {
      // Assigns new lists instead of clearing, so code still holding the previous lists keeps
      // their entries.
      keywords = new ArrayList();
      values = new ArrayList();
   }
   public IIOMetadataFormat getMetadataFormat(String formatName)
   {
      if (formatName.equals(nativeMetadataFormatName))
      {
         return MARCCDMetadataFormat.instance();
      }
      throw new IllegalArgumentException("Bad format name!");
   }
   /**
    * Wraps the reason and the offending node in IIOInvalidTreeException and throws it; it never
    * returns normally.
    */
   private void fatal(Node node, String reason) throws IIOInvalidTreeException
   {
      throw new IIOInvalidTreeException(reason, node);
   }
}

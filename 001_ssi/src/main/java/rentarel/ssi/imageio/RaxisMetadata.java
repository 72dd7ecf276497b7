/*
 * Holds R-AXIS keyword/value metadata on top of SsiMetadata and maps it to and from an ImageIO
 * tree in the RaxisMetadata_1.0 format. Two parallel lists store the pairs: entry i of keywords
 * goes with entry i of values. mergeTree appends pairs from a tree, getAsTree adds one
 * KeywordValuePair node per pair under the root built by SsiMetadata, and reset empties both
 * lists. RaxisMetadataFormat describes the tree layout that getMetadataFormat returns.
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

public class RaxisMetadata extends SsiMetadata {

  //-----------
  // Constants
  //-----------
  
  static final boolean standardMetadataFormatSupported = false;
  static final String nativeMetadataFormatName =
    "rentarel.ssi.imageio.RaxisMetadata_1.0";
  static final String nativeMetadataFormatClassName = 
    "rentarel.ssi.imageio.RaxisMetadata";
  static final String[] extraMetadataFormatNames = null;
  static final String[] extraMetadataFormatClassNames = null;
  
  
  //------
  // Data
  //------
  
  List keywords = new ArrayList();
  List values   = new ArrayList();
  
  
  //-------------
  // Constructor
  //-------------
  
  public RaxisMetadata() {
    super( standardMetadataFormatSupported,
      nativeMetadataFormatName,
      nativeMetadataFormatClassName,
      extraMetadataFormatNames,
      extraMetadataFormatClassNames );
  }
  
  //---------------------
  // IIOMetadata Methods
  //---------------------
  
  public boolean isReadOnly() {
    return false;
  }
  
  public Node getAsTree( String formatName ) {
    if( !formatName.equals( nativeMetadataFormatName ) ) {
      throw new IllegalArgumentException("Bad format name!");
    }
    IIOMetadataNode root = (IIOMetadataNode)super.getAsTree( formatName );
    Iterator keywords = this.keywords.iterator();
    Iterator values = this.values.iterator();
    // Pairs are emitted in insertion order; after merging pairs (A,1) then (B,2), the root gains
    // two KeywordValuePair children, A=1 then B=2.
    while( keywords.hasNext() ) {
      IIOMetadataNode child = new IIOMetadataNode( "KeywordValuePair" );
      child.setAttribute("keyword", (String)keywords.next());
      child.setAttribute("value", (String)values.next() );
      root.appendChild(child);
    }
    return root;
  }  
  
  /**
   * Appends to the current pairs rather than replacing them; merging the same tree twice stores
   * each pair twice.
   */
  public void mergeTree( String formatName, Node root ) throws IIOInvalidTreeException {
    if( !formatName.equals( nativeMetadataFormatName ) ) {
      throw new IllegalArgumentException("Bad format name!");
    }
    if( !root.getNodeName().equals( nativeMetadataFormatName ) ) {
      this.fatal( root, "Root must be " + nativeMetadataFormatName );
    }

    Node child = root.getFirstChild();
    while( child != null ) {
      if( !child.getNodeName().equals( "KeywordValuePair" ) ) {
        this.fatal( child, "Node name not KeywordValuePair!" );
      }
      
      NamedNodeMap attrs = child.getAttributes();
      Node attrKeyword = attrs.getNamedItem("keyword");
      Node attrValue   = attrs.getNamedItem("value");
      // fatal always throws, so a child missing either attribute never reaches the add calls
      // below; pairs from earlier children stay stored.
      if( (attrKeyword == null) || (attrValue == null) ) {
        this.fatal( child, "Keyword or value missing!");
      }
      
      keywords.add( attrKeyword.getNodeValue() );
      values.add( attrValue.getNodeValue() );
          
      child = child.getNextSibling();
    }
    
  }
  
  /**
   * Replaces both lists with empty ones; whatever SsiMetadata itself holds is not touched here.
   */
  public void reset() {
    keywords = new ArrayList();
    values   = new ArrayList();
  }
  
  public IIOMetadataFormat getMetadataFormat( String formatName ) {
    if( !formatName.equals( nativeMetadataFormatName ) ) {
      throw new IllegalArgumentException("Bad format name!");
    }
    return RaxisMetadataFormat.instance();
  }
  
  private void fatal(Node node, String message) throws IIOInvalidTreeException {
    throw new IIOInvalidTreeException(message, node);
  }

  
}

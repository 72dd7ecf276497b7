/*
 * Describes the RaxisMetadata_1.0 tree as one shared, eagerly built instance: a root holding any
 * number of empty KeywordValuePair elements, each with required string attributes keyword and
 * value and no defaults.
 */
package rentarel.ssi.imageio;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadataFormatImpl;

public class RaxisMetadataFormat extends IIOMetadataFormatImpl {

  //------------
  // Singleton
  //------------
  
  private static RaxisMetadataFormat defaultInstance =
    new RaxisMetadataFormat();
  
  public static RaxisMetadataFormat instance() {
    return defaultInstance;
  }
  
  //-------------
  // Constructor
  //-------------
  
  private RaxisMetadataFormat() {
    // Root named after RaxisMetadata's format, allowing from zero up to Integer.MAX_VALUE
    // children.
    super( RaxisMetadata.nativeMetadataFormatName,
      0, Integer.MAX_VALUE );
    this.addElement    ("KeywordValuePair", 
      RaxisMetadata.nativeMetadataFormatName, 
      CHILD_POLICY_EMPTY );
    this.addAttribute  ("KeywordValuePair", 
      "keyword", 
      DATATYPE_STRING, 
      true, 
      null);
    this.addAttribute  ("KeywordValuePair", 
      "value", 
      DATATYPE_STRING, 
      true, 
      null);
  }
  
  //---------------------------------
  // IIOMetadataFormatImpl Overrides
  //---------------------------------
  
  public boolean canNodeAppear( String elementName,
    ImageTypeSpecifier imageType ) {
    // Decides by element name alone; imageType is ignored, so the answer is the same for every
    // image type.
    return elementName.equals( "KeywordValuePair" );
  }
  
}

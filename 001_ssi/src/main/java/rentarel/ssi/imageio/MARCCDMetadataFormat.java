/*
 * Describes the tree layout of MARCCDMetadata through one shared instance. The root is named with
 * that class's native format name and holds zero or more empty KeywordValuePair elements, each
 * with the required string attributes keyword and value. The private constructor builds this
 * description once, when the class loads, and instance returns it.
 */
package rentarel.ssi.imageio;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadataFormatImpl;

public class MARCCDMetadataFormat extends IIOMetadataFormatImpl
{
   private static MARCCDMetadataFormat defaultInstance = new MARCCDMetadataFormat();
   private MARCCDMetadataFormat()
   {
      // Root name
      super(MARCCDMetadata.nativeMetadataFormatName, 0, Integer.MAX_VALUE);
      // Node KeywordValuePair
      addElement(
         "KeywordValuePair",
         MARCCDMetadata.nativeMetadataFormatName,
         CHILD_POLICY_EMPTY);
      // Attribute keyword
      addAttribute("KeywordValuePair",   // node
                   "keyword",        // attribute name
                   DATATYPE_STRING,  // type
                   true,             // required
                   null);            // no default

      // Attribute value
      addAttribute("KeywordValuePair",   // node
                   "value",        // attribute name
                   DATATYPE_STRING,  // type
                   true,             // required
                   null);            // no default
   }
   /**
    * Reports true only for KeywordValuePair, for any image type, so the root name gets false.
    */
   public boolean canNodeAppear(String elementName, ImageTypeSpecifier imageType)
   {
      if (elementName.equals("KeywordValuePair"))
      {
         return true;
      }
      return false;
   }

   public static MARCCDMetadataFormat instance()
   {
      return defaultInstance;
   }

   /**
    * Builds a format with a caller-chosen root and adds no KeywordValuePair element, unlike the
    * shared instance.
    */
   public MARCCDMetadataFormat(String rootName, int childPolicy)
   {
      super(rootName, childPolicy);
   }

   public MARCCDMetadataFormat(String rootName, int childPolicy, int maxChildren)
   {
      super(rootName, childPolicy, maxChildren);
   }

}

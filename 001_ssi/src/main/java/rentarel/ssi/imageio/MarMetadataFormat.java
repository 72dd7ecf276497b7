/*
 * Defines the tree shape of MarMetadata as one shared instance. The root is named by MarMetadata's
 * native format name and takes any number of empty KeywordValuePair children, each requiring the
 * string attributes keyword and value. MarMetadata.getMetadataFormat returns this instance.
 */
package rentarel.ssi.imageio;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadataFormatImpl;

public class MarMetadataFormat extends IIOMetadataFormatImpl
{
   private static MarMetadataFormat defaultInstance = new MarMetadataFormat();
   private MarMetadataFormat()
   {
      // Root name
      super(MarMetadata.nativeMetadataFormatName, 0, Integer.MAX_VALUE);
      // Node KeywordValuePair
      addElement(
         "KeywordValuePair",
         MarMetadata.nativeMetadataFormatName,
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
    * Only KeywordValuePair is reported as allowed, for any image type; the root name gets false.
    */
   public boolean canNodeAppear(String elementName, ImageTypeSpecifier imageType)
   {
      if (elementName.equals("KeywordValuePair"))
      {
         return true;
      }
      return false;
   }

   public static MarMetadataFormat instance()
   {
      return defaultInstance;
   }

   /**
    * Creates a format with another root and adds no elements, unlike the shared instance.
    */
   public MarMetadataFormat(String rootName, int childPolicy)
   {
      super(rootName, childPolicy);
   }

   public MarMetadataFormat(String rootName, int childPolicy, int maxChildren)
   {
      super(rootName, childPolicy, maxChildren);
   }

}

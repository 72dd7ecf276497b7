package rentarel.ssi.imageio;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadataFormatImpl;

/**
 * Define the metadata format for <code>CcdMetadata</code>.
 */
public class CcdMetadataFormat extends IIOMetadataFormatImpl
{

    //This is a singleton class
    private static CcdMetadataFormat defaultInstance =
        new CcdMetadataFormat();

    /**
     * Returns the single shared instance, created when the class loads.
     */
    public static CcdMetadataFormat instance()
    {
        return defaultInstance;
    }

    /**
     * Currently supports only base item name/content pairs. 
     */
    private CcdMetadataFormat()
    {
        // CHILD_POLICY_REPEAT lets the root hold zero or more KeywordValuePair children, which is
        // the shape getAsTree builds.
        super(CcdMetadata.nativeMetadataFormatName, 0, Integer.MAX_VALUE);
        
        //Create name/value pairs
        addElement(
            "KeywordValuePair", 
            CcdMetadata.nativeMetadataFormatName, 
            CHILD_POLICY_EMPTY);

        //Two options, which can only be strings
        addAttribute("KeywordValuePair", "keyword", 0, true, null);
        // Data type 0 is DATATYPE_STRING. Both attributes are required and have no default,
        // matching what mergeTree checks.
        addAttribute("KeywordValuePair", "value", 0, true, null);
    }

    /**
     * The ImageTypeSpecifier is ignored; only "KeywordValuePair" elements
     * may appear.
     */
    @Override
	public boolean canNodeAppear(String elementName,
        ImageTypeSpecifier imageType)
    {
        // The comparison is case-sensitive, and a null name throws NullPointerException.
        return elementName.equals("KeywordValuePair");
    }

}

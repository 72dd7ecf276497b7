package rentarel.ssi.imageio;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

/**
 * Service Provider Interface (SPI) for CCD image data files.
 * 
 * @see rentarel.ssi.imageio.CcdImageWriter
 * @see rentarel.ssi.imageio.CcdImageReaderSpi
 */
public class CcdImageWriterSpi extends ImageWriterSpi
{
	/** 
     * Basic SpiInfo.
     */
    static final String vendorName = 
            "Rentarel/MSC Inc.";

    /** 
     * Basic SpiInfo.
     * Version count matches the Metadata versioning.  Any change to the native 
     * metadata format for this writer should result in a new version.
     */
    static final String version = "1.0";          

    static final String readerClassName = 
            "rentarel.ssi.imageio.CcdImageReader";

    /** An array of names. */
    static final String[] names = { 
            "R-AXIS"};

    /** An array of file suffices.  Must be lower case and not start with a dot. */
    static final String[] suffixes = { 
            "osc",
            "img"
    };

    /**  An array of MIME (Multipurpose Internet Mail Extension) types. */
    static final String[] MIMETypes = { 
    		null                          //No formal MIME type registered
    };

    /** Array of names of the ImageReaderSpis for this class or null to 
     * indicate that there are none. */
    static final String[] writerSpiNames =
    {
    		"rentarel.ssi.imageio.CcdImageReaderSpi"
    };

    /** Whether standard stream Metadata format is supported. */
    static final boolean supportsStandardStreamMetadataFormat =
            false;

    /** Native stream Metadata format name or null. */
    static final String nativeStreamMetadataFormatName =
            null;

    /** Native stream Metadata format class name or null. */
    static final String nativeStreamMetadataFormatClassName =
            null;

    /** Extra stream Metadata format names or null. */
    static final String[] extraStreamMetadataFormatNames =
            null;

    /** Extra stream Metadata format class names or null. */
    static final String[] extraStreamMetadataFormatClassNames =
            null;

    /** Whether standard image Metadata format is supported. */
    static final boolean supportsStandardImageMetadataFormat =
            false;

    /** Native image Metadata format name or null. */
    static final String nativeImageMetadataFormatName =
            CcdMetadata.nativeMetadataFormatName;

    /** Native image Metadata format class name or null. */
    static final String nativeImageMetadataFormatClassName =
            CcdMetadata.nativeMetadataFormatClassName;

    /** Extra image Metadata format names or null. */
    static final String[] extraImageMetadataFormatNames =
            null;

    /** Extra image Metadata format class names or null. */
    static final String[] extraImageMetadataFormatClassNames =
            null;


	public CcdImageWriterSpi()
    {
        // STANDARD_OUTPUT_TYPE limits output to ImageOutputStream. The image metadata names come
        // from CcdMetadata, so reader and writer share one native format name.
        super(vendorName,
        		version,
                names, 
                suffixes, 
                MIMETypes, 
                "rentarel.ssi.imageio.CcdImageWriter",
                STANDARD_OUTPUT_TYPE, 
                writerSpiNames,
                supportsStandardStreamMetadataFormat,
                nativeStreamMetadataFormatName,
                nativeStreamMetadataFormatClassName,
                extraStreamMetadataFormatNames,
                extraStreamMetadataFormatClassNames,
                supportsStandardImageMetadataFormat,
                nativeImageMetadataFormatName,
                nativeImageMetadataFormatClassName,
                extraImageMetadataFormatNames,
                extraImageMetadataFormatClassNames);
    }

    /**
     * Returns a short textual description of this format.
     * @return The description of the format.
     */
    @Override
	public String getDescription(Locale locale)
    {
        // The locale is ignored; every locale gets the same text.
        return "CCD images";
    }

    /**
     * Returns true if the type is appropriate for usage by this writer.
     * This is true if the type has a <code>RentarelSampleModel</code>.
     */
    @Override
	public boolean canEncodeImage(ImageTypeSpecifier type)
    {
        // Only the sample model is tested and the color model plays no part. A null type throws
        // NullPointerException.
        return type.getSampleModel() instanceof RentarelSampleModel;
    }

    /**
     * Returns an instance of the CcdImageWriter implementation associated
     * with this service provider. The returned object will not be initialized
     * beyond the default state.
     */
    @Override
	public ImageWriter createWriterInstance(Object extension)
            throws IOException
    {
        // Each call builds a new writer; the extension argument has no effect.
        return new CcdImageWriter(this);
    }
}

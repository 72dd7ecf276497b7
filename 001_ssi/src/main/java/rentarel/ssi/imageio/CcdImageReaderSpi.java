package rentarel.ssi.imageio;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.header.DtHeaderNumBytes;

/**
 * Service Provider Interface (SPI) for CCD image data files.
 * 
 * @see rentarel.ssi.imageio.CcdImageReader
 */
public class CcdImageReaderSpi extends ImageReaderSpi
{

    /** 
     * Basic SpiInfo.
     */
    static final String vendorName = 
            "Rentarel/MSC Inc.";

    /** 
     * Basic SpiInfo.
     * Version count matches the Metadata versioning.  Any change to the native 
     * metadata format for this reader should result in a new version.
     */
    static final String version = "1.0";          

    /**
     * Must name the same class that createReaderInstance constructs.
     */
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
    		null                           //No formal MIME type registered
    };

    /** Array of names of the ImageWriterSpis for this class or null to 
     * indicate that there are none. */
    static final String[] writerSpiNames =
    {
    		"rentarel.ssi.imageio.CcdImageWriterSpi"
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
	
    /**
     * Create an ImageReaderSpi describing the "osc" reader.
     */
    public CcdImageReaderSpi()
    {
        // The arguments follow the ImageReaderSpi constructor order. STANDARD_INPUT_TYPE accepts
        // only ImageInputStream, the one type canDecodeInput will test. The "img" suffix is also
        // registered by MARCCDImageReaderSpi, so a suffix lookup returns both providers and
        // canDecodeInput must tell them apart.
        super(vendorName, 
                version, 
                names, 
                suffixes, 
                MIMETypes, 
                readerClassName, 
                STANDARD_INPUT_TYPE,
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
     * Return a short textual description of this format.
     * @return Short description of the format.
     */
    @Override
    public String getDescription(Locale locale)
    {
        // The locale is ignored; every locale gets the same text.
        return "CCD images";
    }

    /**
     * Returns true if the object is an ImageInputStream with a valid
     * DT header.
     */
    @Override
    public boolean canDecodeInput(Object source) throws IOException
    {
        //Must be an input stream
        if (!(source instanceof ImageInputStream))
            return false;
        ImageInputStream inp_stream = (ImageInputStream)source;

        // Only whether getNumBytes throws IOException matters, and its return value is discarded.
        // Any other exception reaches the caller instead of producing false.
        try
        {
            //Must have a valid header
            DtHeaderNumBytes.getNumBytes(inp_stream);
        }
        catch (IOException e)
        {
            return false;
        }

        //All tests passed
        return true;
    }

    /**
     * Returns an instance of the CcdImageReader implementation associated with
     * this service provider. The returned object will not be initialized
     * beyond the default state.
     * @param extension Ignored.
     * @return A <code>CcdImageReader</code> instance.
     */
    @Override
    public ImageReader createReaderInstance(Object extension)
            throws IOException
    {
        // Each call builds a new reader; the extension argument has no effect.
        return new CcdImageReader(this);
    }

}

package rentarel.ssi.imageio;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.header.MARCCDHeaderSpi;

/**
 * Service Provider Interface (SPI) for MARCCD image files.
 * 
 * @see rentarel.ssi.imageio.RentarelImageReader
 */
public class MARCCDImageReaderSpi extends ImageReaderSpi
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
            "rentarel.ssi.imageio.MARCCDImageReader";

    /** An array of names. */
    static final String[] names = { 
            "MAR"};

    /** An array of file suffices.  Must be lower case and not start with a dot. */
    static final String[] suffixes = { 
            "img"
    };

    /**  An array of MIME (Multipurpose Internet Mail Extension) types. */
    static final String[] MIMETypes = { 
    		null			/* None formally registered */
    };

    /** Array of names of the ImageWriterSpis for this class or null to 
     * indicate that there are none. */
    static final String[] writerSpiNames =
    {
    		"rentarel.ssi.imageio.MARCCDImageWriterSpi"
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
            "rentarel.ssi.imageio.MARCCDMetadata_1.0";

    /** Native image Metadata format class name or null. */
    static final String nativeImageMetadataFormatClassName =
            "rentarel.ssi.imageio.MARCCDMetadata";

    /** Extra image Metadata format names or null. */
    static final String[] extraImageMetadataFormatNames =
            null;

    /** Extra image Metadata format class names or null. */
    static final String[] extraImageMetadataFormatClassNames =
            null;
	

	
    /**
     * Create an ImageReaderSpi describing the MARCCD reader.
     */
    public MARCCDImageReaderSpi()
    {
        // "img" is also claimed by CcdImageReaderSpi, so canDecodeInput here must separate MAR
        // files from CCD files.
        super(vendorName, version, names, suffixes, MIMETypes, readerClassName, 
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
     * Returns true if the object is an ImageInputStream and has a header
     * supported by <code>MARCCDHeaderSpi</code>.
     */
    @Override
	public boolean canDecodeInput(Object source) throws IOException
    {
        //Must be an input stream
        if (!(source instanceof ImageInputStream))
            return false;

        // The decision rests entirely on MARCCDHeaderSpi.supports, using a new instance on each
        // call. An IOException from it reaches the caller rather than producing false.
        if (new MARCCDHeaderSpi().supports((ImageInputStream)source))
	        return true;
        else
        	return false;
    }

    /**
     * Returns an instance of the MARCCDImageReader implementation associated with
     * this service provider. The returned object will not be initialized
     * beyond the default state.
     * @param extension Ignored.
     * @return A <code>MARCCDImageReader</code> instance.
     */
    @Override
	public ImageReader createReaderInstance(Object extension)
            throws IOException
    {
        // Each call builds a new reader; the extension argument has no effect.
        return new MARCCDImageReader(this);
    }

    @Override
	public String getDescription(Locale arg)
    {
        // The locale is ignored; every locale gets the same text.
        return "MARCCD Images";
    }

}

/*
 * Registers MAR image support with the Image I/O service lookup. It advertises the MAR format
 * name, the listed file suffixes and the MarMetadata native image metadata format, and it creates
 * MarImageReader instances. Whether a stream is MAR is decided by MarHeaderSpi reading the stream,
 * not by its suffix.
 */
package rentarel.ssi.imageio;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.header.MarHeaderSpi;

public class MarImageReaderSpi extends ImageReaderSpi
{
    static final String vendorName = "Rentarel/MSC Inc.";
    static final String version = "1.0";
    static final String [] names = { "MAR" };
    /**
     * Suffixes the registry matches when a reader is looked up by file suffix.
     */
    static final String [] suffixes = { "mar1200", "mar1600", "mar1800", "mar2000", "mar2300", "mar2400", "mar3000", "mar3450" };
    static final String [] MIMETypes = { null };
    static final String readerClassName = "rentarel.ssi.imageio.MarImageReader";
    /**
     * STANDARD_INPUT_TYPE declares ImageInputStream input, the only type canDecodeInput accepts.
     */
    static final Class [] inputTypes = STANDARD_INPUT_TYPE;
    static final String [] writerSpiNames = {"rentarel.sse.imageio.MarImageReaderSpi"};
    static final boolean supportsStandardStreamMetadataFormat = false;
    static final String nativeStreamMetadataFormatName = null;
    static final String nativeStreamMetadataFormatClassName = null;
    static final String [] extraStreamMetadataFormatNames = null;
    static final String [] extraStreamMetadataFormatClassNames = null;
    static final boolean supportsStandardImageMetadataFormat = false;
    /**
     * Must equal MarMetadata.nativeMetadataFormatName, because that class compares format names
     * against its own constant.
     */
    static final String nativeImageMetadataFormatName = "rentarel.ssi.imageio.MarMetadata_1.0";
    static final String nativeImageMetadataFormatClassName = "rentarel.ssi.imageio.MarMetadata";
    static final String [] extraImageMetadataFormatNames = null;
    static final String [] extraImageMetadataFormatClassNames = null;

    public MarImageReaderSpi()
    {
        super( vendorName,
               version,
               names,
               suffixes,
               MIMETypes,
               readerClassName,
               inputTypes,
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
               extraImageMetadataFormatClassNames
            );
    }

    /**
     * Any input other than an ImageInputStream is rejected at once; for a stream, the answer comes
     * from MarHeaderSpi.supports.
     */
    public boolean canDecodeInput( Object input) throws IOException
    {
        if(!(input instanceof ImageInputStream))
            return false;
        ImageInputStream iis = (ImageInputStream)input;
        MarHeaderSpi spi = new MarHeaderSpi();

        return spi.supports(iis);
    }

    /**
     * Ignores the extension argument; each call returns a new reader tied to this provider.
     */
    public ImageReader createReaderInstance( Object extension )
                                     throws IOException
    {
        return new MarImageReader(this);
    }
    
    /**
     * The same text is returned for every locale.
     */
    public String getDescription( Locale locale)
    {
        return "MAR images";
    }

}

package rentarel.ssi.imageio;

import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * ImageReader for MAR CCD image data files.
 * @see rentarel.ssi.imageio.CcdImageReader
 */
public class MARCCDImageReader extends CcdImageReader
{
    public MARCCDImageReader(ImageReaderSpi originator)
    {
        super(originator);
    }

    /*
     * Read the DT header, and fill in the metadata object with the data that
     * was contained in the header.
     * @return Metadata decoded for the current image
     * @throws IllegalStateException If the input source has not been set.
     * @throws IIOException If the header could not be read.
     */
    @Override
	protected SsiMetadata readMetadata(ImageInputStream input)
    		throws IIOException
    {
        // A null stream fails with IllegalStateException before anything is read.
        if (input == null)
            throw new IllegalStateException("No input stream");

        MARCCDMetadata meta = null;
        DtHeader dt = null;
        // Both header failures become IIOException with the cause kept.
        try
        {
        	dt = DtHeader.readHeader(input);
        }
        catch (IOException e1)
        {
        	throw new IIOException("Could not read header", e1);
        }
        catch (DtFormatException e)
        {
        	throw new IIOException("Could not read header", e);
        }
        // The steps are the same as in CcdImageReader, but the result is MARCCDMetadata, the
        // native class named by MARCCDImageReaderSpi.
        meta = new MARCCDMetadata();
        meta.setDtHeader(dt);
        
        return meta;
    }
}

package rentarel.ssi.imageio;

import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * ImageReader for CCD image data.
 * @see rentarel.ssi.imageio.RentarelImageReader
 */
public class CcdImageReader extends RentarelImageReader
{
	public CcdImageReader(ImageReaderSpi originator)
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
    protected SsiMetadata readMetadata(ImageInputStream input)
    		throws IIOException
    {
        // A null stream fails with IllegalStateException before anything is read, as the contract
        // above states.
        if (input == null)
            throw new IllegalStateException("No input stream");

        CcdMetadata meta = null;
        DtHeader dt1 = null;
        // Both kinds of header failure are rethrown as IIOException with the cause kept, so
        // callers handle one checked type.
        try
        {
        	dt1 = DtHeader.readHeader(input);
        }
        catch (IOException e)
        {
        	throw new IIOException("Could not read header", e);
        }
        catch (DtFormatException e)
        {
        	throw new IIOException("Could not read header", e);
        }
        // The metadata is built only after the header has parsed, so a partly filled object is
        // never returned.
        meta = new CcdMetadata();
        meta.setDtHeader(dt1);
        
        return meta;
    }

}

package rentarel.ssi.imageio;

import javax.imageio.spi.ImageWriterSpi;

/**
 * ImageWriter for CCD image data.
 * @see rentarel.ssi.imageio.RentarelImageWriter
 */
public class CcdImageWriter extends RentarelImageWriter
{
    /**
     * Constructs an instance for CCD images, associating it with a new
     * CcdImageWriterSpi.
     */
    public CcdImageWriter()
    {
        // Each writer built this way gets its own new provider instance rather than a shared one.
        super(new CcdImageWriterSpi());
    }

    /**
     * Constructs an instance for CCD images, associating it
     * with the given writerSpi.
     */
    protected CcdImageWriter(ImageWriterSpi ccdImageWriterSpi)
    {
        super(ccdImageWriterSpi);
    }
}

/*
 * Writes an image as its header followed by raw 16-bit samples to an ImageOutputStream, taking the
 * header and display orientation from the image's SsiMetadata. Stream metadata is ignored, image
 * metadata passes through unchanged, and no default image metadata is offered.
 */
package rentarel.ssi.imageio;

import java.awt.image.DataBufferUShort;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import rentarel.ssi.jdtrektools.DtHeader;

public class RentarelImageWriter extends ImageWriter
{
    protected RentarelImageWriter(ImageWriterSpi originatingProvider)
    {
        super(originatingProvider);
    }

    public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param)
    {
        return null;
    }

    public IIOMetadata getDefaultImageMetadata(
        ImageTypeSpecifier imageType, ImageWriteParam param)
    {
        throw new UnsupportedOperationException();
    }

    public IIOMetadata convertStreamMetadata(
        IIOMetadata inData, ImageWriteParam param)
    {
        return null;
    }

    public IIOMetadata convertImageMetadata(
        IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param)
    {
        return inData;
    }

    public void write(IIOMetadata streamMetadata, IIOImage image, 
        ImageWriteParam param) throws IOException
    {
        // Output must already be set to an ImageOutputStream; an unset or other output is refused
        // before anything is written.
        if (!(output instanceof ImageOutputStream)) throw new 
            IllegalStateException();

        ImageOutputStream out = (ImageOutputStream) output;
        
        DtHeader dtHeader = SsiMetadata.getDtHeader(image.getMetadata());

        if (dtHeader == null) throw new IllegalArgumentException();

        dtHeader.write(out);

        // The cast needs a 16-bit unsigned buffer, as RentarelSampleModel creates; the header has
        // already been written when it is tried.
        short[] data = ((DataBufferUShort)
            image.getRenderedImage().getData().getDataBuffer()).getData();

        // Undoes the display orientation on the samples, with the header width as the row length;
        // a missing orientation node yields the default orientation.
        SsiMetadata.getImageDisplayOrientation(image.getMetadata())
            .inverseTransform(data, dtHeader.getWidth());

        // writeShorts follows the stream's byte order, so that order is taken from the header
        // first.
        out.setByteOrder(dtHeader.getByteOrder());

        out.writeShorts(data, 0, data.length);
    }
}

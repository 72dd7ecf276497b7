/*
 * Writes an R-AXIS file from an image whose metadata is an SsiMetadata. The RxHeader held in that
 * metadata goes to the output stream first, followed by the 16-bit pixels in the header's byte
 * order. Before writing, the pixels go through the stored ImageDisplayOrientation's
 * inverseTransform, which undoes the transform RentarelImageReader.readFast applied on read, so
 * rows return to file order.
 */
package rentarel.ssi.imageio;

import java.awt.image.DataBufferUShort;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import rentarel.ssi.image.ImageDisplayOrientation;
import rentarel.ssi.jdtrektools.header.raxis.RxHeader;

public class RaxisImageWriter extends RentarelImageWriter {

  //-------------
  // Constructor
  //-------------
  
  public RaxisImageWriter() {
    super( new RaxisImageWriterSpi() );
  }

  protected RaxisImageWriter( ImageWriterSpi spi ) {
    super( spi );
  }

  //----------------------------
  // RentarelImageWriter Methods
  //----------------------------
  
  public void write( IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param ) throws IOException {
    if( !(output instanceof ImageOutputStream) ) {
      throw new IllegalStateException();
    }
    ImageOutputStream out = (ImageOutputStream)output;
    RxHeader header = SsiMetadata.getRxHeader( image.getMetadata() );
    if( header == null ) {
      throw new IllegalArgumentException();
    }
    header.write( out );
    // RenderedImage.getData returns a copy of the pixels, so the in-place inverse transform below
    // leaves the caller's image untouched; a buffer that is not a DataBufferUShort fails this
    // cast.
    DataBufferUShort buffer = 
      (DataBufferUShort)
        image.getRenderedImage().getData().getDataBuffer();
    short[] data = buffer.getData();
    ImageDisplayOrientation orientation =
      SsiMetadata.getImageDisplayOrientation( image.getMetadata() );
    orientation.inverseTransform( 
      data, 
      SsiMetadata.getDtHeader( image.getMetadata() ).getWidth() );
    // Set only after the header is written, so it governs the pixel shorts.
    out.setByteOrder( header.getByteOrder() );
    out.writeShorts( data, 0, data.length );
  }
  
}

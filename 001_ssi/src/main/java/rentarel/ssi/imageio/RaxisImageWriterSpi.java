/*
 * Registers the R-AXIS format with ImageIO for writing, mirroring RaxisImageReaderSpi. The
 * constructor passes the same name, suffixes and metadata format constants to ImageWriterSpi, plus
 * the writer class and the reader SPI it pairs with. canEncodeImage admits only images backed by
 * RentarelSampleModel, and createWriterInstance returns a RaxisImageWriter tied to this provider.
 */
package rentarel.ssi.imageio;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

public class RaxisImageWriterSpi extends ImageWriterSpi {

  //-----------
  // Constants
  //-----------
  static final String vendorName = "Rentarel/MSC Inc.";
  static final String version = "1.0";
  /**
   * Names the matching reader; readerSpiNames lets ImageIO pair this writer with it.
   */
  static final String readerClassName = "rentarel.ssi.imageio.RaxisImageReader";
  static final String writerClassName = "rentarel.ssi.imageio.RaxisImageWriter";
  /**
   * Lets ImageIO.getImageReader(writer) find RaxisImageReaderSpi, the counterpart of
   * writerSpiNames in that class.
   */
  static final String[] readerSpiNames = {"rentarel.ssi.imageio.RaxisImageReaderSpi"};
  static final String[] names = {"R-AXIS"};
  /**
   * Same suffixes as the reader SPI, so ImageIO.getImageWritersBySuffix("img") or ("osc") returns
   * this writer.
   */
  static final String[] suffixes = {"osc", "img"};
  static final String[] MIMETypes = {null};
  static final String [] writerSpiNames = {"rentarel.ssi.imageio.RaxisImageWriterSpi"};
  static final boolean supportsStandardStreamMetadataFormat = false;
  static final String nativeStreamMetadataFormatName = null;
  static final String nativeStreamMetadataFormatClassName = null;
  static final String[] extraStreamMetadataFormatNames = null;
  static final String[] extraStreamMetadataFormatClassNames = null;
  static final boolean supportsStandardImageMetadataFormat = false;
  /**
   * Shared with the reader SPI, so metadata returned by a RaxisImageReader carries a format name
   * this writer side also declares.
   */
  static final String nativeImageMetadataFormatName = RaxisMetadata.nativeMetadataFormatName;
  static final String nativeImageMetadataFormatClassName = RaxisMetadata.nativeMetadataFormatClassName;
  static final String[] extraImageMetadataFormatNames = null;
  static final String[] extraImageMetadataFormatClassNames = null;

  //-------------
  // Constructor
  //-------------
  
  public RaxisImageWriterSpi() {
    // STANDARD_OUTPUT_TYPE declares ImageOutputStream as the output class; RaxisImageWriter.write
    // throws IllegalStateException for any other output.
    super(vendorName,
      version, 
      names, 
      suffixes,
      MIMETypes, 
      writerClassName, 
      STANDARD_OUTPUT_TYPE, 
      readerSpiNames,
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
  
  //---------------------
  // ImageWriterSpi Methods
  //---------------------
  
  public String getDescription( Locale locale ) { 
    return "R-AXIS (Imaging Plate) images";
  }
  
  /**
   * Only images built on RentarelSampleModel are accepted. The writer casts their data buffer to
   * DataBufferUShort and writes shorts.
   */
  public boolean canEncodeImage( ImageTypeSpecifier type ) {
    return (type.getSampleModel() instanceof RentarelSampleModel);
  }
  
  /**
   * The extension argument is ignored; each call returns a new writer bound to this provider.
   */
  public ImageWriter createWriterInstance( Object extension ) throws IOException {
    return new RaxisImageWriter( this );
  }
  
}

/*
 * Registers the R-AXIS imaging plate format with ImageIO for reading. The constructor hands fixed
 * constants to ImageReaderSpi: the format name, the osc and img suffixes, the paired writer SPI
 * and RaxisMetadata's native format. ImageIO first probes a source through canDecodeInput, which
 * defers to RaxisHeaderSpi. It then calls createReaderInstance to get a RaxisImageReader bound to
 * this provider.
 */
package rentarel.ssi.imageio;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.header.RaxisHeaderSpi;

public class RaxisImageReaderSpi extends ImageReaderSpi {
  
  //-----------
  // Constants
  //-----------
  static final String vendorName = "Rentarel/MSC Inc.";
  static final String version = "1.0";
  static final String readerClassName = "rentarel.ssi.imageio.RaxisImageReader";
  static final String[] names = {"R-AXIS"};
  /**
   * ImageIO can pick this provider by file suffix as well as by probing content, so both osc and
   * img files are offered here.
   */
  static final String[] suffixes = {"osc", "img"};
  static final String[] MIMETypes = {null};
  /**
   * Lets ImageIO match this reader with RaxisImageWriterSpi, for example through
   * ImageIO.getImageWriter(reader).
   */
  static final String [] writerSpiNames = {"rentarel.ssi.imageio.RaxisImageWriterSpi"};
  static final boolean supportsStandardStreamMetadataFormat = false;
  static final String nativeStreamMetadataFormatName = null;
  static final String nativeStreamMetadataFormatClassName = null;
  static final String[] extraStreamMetadataFormatNames = null;
  static final String[] extraStreamMetadataFormatClassNames = null;
  static final boolean supportsStandardImageMetadataFormat = false;
  /**
   * The reader's image metadata is reported under RaxisMetadata's format name, so trees read here
   * can be merged by the writer side under the same name.
   */
  static final String nativeImageMetadataFormatName = RaxisMetadata.nativeMetadataFormatName;
  static final String nativeImageMetadataFormatClassName = RaxisMetadata.nativeMetadataFormatClassName;
  static final String[] extraImageMetadataFormatNames = null;
  static final String[] extraImageMetadataFormatClassNames = null;
  
  //-----------------------
  // ImageReaderSpi Methods
  //-----------------------
  public RaxisImageReaderSpi() {
    // STANDARD_INPUT_TYPE declares ImageInputStream as the only accepted input class, matching the
    // instanceof check in canDecodeInput.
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
  
  
  public String getDescription( Locale locale ) { 
    return "R-AXIS (Imaging Plate) images";
  }
  
  /**
   * Any source that is not an ImageInputStream is answered with false without being read; for a
   * stream the verdict is whatever RaxisHeaderSpi.supports says about its header.
   */
  public boolean canDecodeInput( Object source ) throws IOException {
    boolean canDecode = false;
    if( source instanceof ImageInputStream ) {
      ImageInputStream stream = (ImageInputStream)source;
      RaxisHeaderSpi headerSpi = new RaxisHeaderSpi();
      canDecode = headerSpi.supports( stream );
    }
    return canDecode;
  }
  
  /**
   * The extension argument is ignored; every call returns a fresh reader tied to this provider.
   */
  public ImageReader createReaderInstance( Object source ) throws IOException {
    return new RaxisImageReader( this );
  }
  
}

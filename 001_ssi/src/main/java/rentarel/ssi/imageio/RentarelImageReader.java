package rentarel.ssi.imageio;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.image.ImageDisplayOrientation;
import rentarel.ssi.image.ImageMonitor;
import rentarel.ssi.image.PerformanceProfiler;
import rentarel.ssi.image.RentarelPacking;
import rentarel.ssi.image.tools.DisplayPropsListener;
import rentarel.ssi.image.util.Statistics;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Base reader for single-image Rentarel files. Subclasses parse the header in readMetadata(stream).
 * This class reads the 16-bit pixel block that follows the header and builds the display image.
 */
public abstract class RentarelImageReader extends ImageReader {
  
  //------------
  // Constants
  //------------
  private static final Logger LOGGER = Logger.getLogger( RentarelImageReader.class );
  
  protected static final boolean NEW = true;
  
  //------
  // Data
  //------

  // ImageInputStream containing image file data
  private ImageInputStream stream = null;
  
  // Metadata parsed from stream
  protected SsiMetadata metadata = null;
  protected DtHeader header = null;
  
  //-------------
  // Constructor
  //-------------
  
  public RentarelImageReader( ImageReaderSpi originatingProvider ) {
    super( originatingProvider );
  }

  //--------------------------
  // Reading Metadata methods
  //--------------------------
  
  public int getNumImages( boolean allowSearch ) throws IOException {
    return 1;
  }
   
  /**
   * Parses the header on first use after setInput and caches it. Later calls reuse the cached
   * metadata and header without touching the stream.
   */
  private void readMetadata() throws IIOException {
    if( metadata == null ) {
      metadata = readMetadata( stream );
      header = SsiMetadata.getDtHeader( metadata );
      // This check runs only when assertions are enabled.
      assert( header != null );
    }
  }
  
  protected abstract SsiMetadata readMetadata( ImageInputStream stream ) throws IIOException;
  
  public int getWidth( int imageIndex) throws IOException {
    checkIndex( imageIndex );
    readMetadata();
    return header.getSize1();
  }
  
  public int getHeight( int imageIndex ) throws IOException {
    checkIndex( imageIndex );
    readMetadata();
    return header.getSize2();
  }
  
  /**
   * Offers a single type: 8-bit, 3-band interleaved sRGB at the header's width and height.
   */
  public Iterator getImageTypes( int imageIndex ) throws IOException {
    checkIndex( imageIndex );
    readMetadata();
    ColorSpace cs = ColorSpace.getInstance( ColorSpace.CS_sRGB );
    ColorModel colorModel = new ComponentColorModel( cs, false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE  );
    int width = header.getWidth();
    int height = header.getHeight();
    SampleModel sm = new PixelInterleavedSampleModel(
      DataBuffer.TYPE_BYTE,
      width,
      height,
      3,
      width * 3,
      new int [] { 0, 1, 2 } );
    ImageTypeSpecifier type = new ImageTypeSpecifier( colorModel, sm );
    List types = new ArrayList();
    types.add( type );
    return types.iterator();
  }
  
  public IIOMetadata getStreamMetadata() throws IOException {
    return null; // this reader currently does not support stream metadata
  }
  
  public IIOMetadata getImageMetadata( int imageIndex ) throws IOException {
    // Only index 0 exists.
    if( imageIndex != 0 ) {
      throw new IndexOutOfBoundsException("imageIndex != 0!");
    }
    readMetadata();
    return metadata;
  }
  
  //----------------------
  // Reading Image Data
  //----------------------
  protected short[] readData( final ImageInputStream stream, short[] buffer ) throws IOException {
    int w = header.getWidth();
    int h = header.getHeight();
    // The product is taken in long so that a huge size is caught rather than wrapped. For example,
    // 70000 x 70000 = 4,900,000,000 exceeds the int range.
    long size = (long)w * (long)h;
    if( w < 0 || h < 0 || size > Integer.MAX_VALUE ) {
      throw new IOException( "Invalid image dimensions: " + w + " x " + h );
    }
    long streamLength = stream.length();
    // Each pixel takes 2 bytes, so 3000 x 3000 needs 18,000,000 bytes after the current position.
    // The check is skipped when the stream reports -1 (unknown length); readFully then fails on a
    // short file instead.
    if( streamLength >= 0 && size * 2 > streamLength - stream.getStreamPosition() ) {
      throw new IOException( "Image data shorter than dimensions " + w + " x " + h );
    }
    // A caller's buffer is reused only when its length is exactly w*h. Otherwise a new array is
    // made, so callers must use the returned array.
    if( buffer == null || buffer.length != (int)size ) {
      buffer = new short[ (int)size ];
    }
    // The byte order must be set from the header before any shorts are read.
    stream.setByteOrder( header.getByteOrder() );
    stream.readFully( buffer, 0, buffer.length );
    return buffer;
  }
  
  protected WritableRaster createRaster( DataBuffer buffer ) throws IOException {
    int w = header.getWidth();
    int h = header.getHeight();
    // Zero dimensions are rejected here, before the raster is built.
    if( w == 0 || h == 0 ) {
      throw new IOException("Width (0) and height (0) must be > 0" );
    }
    WritableRaster raster = 
      Raster.createWritableRaster(
        new RentarelSampleModel( w, h ), buffer, new Point(0,0) );
    return raster;
  }
  
  public ImageReadParam getDefaultReadParam() {
    return new RentarelImageReadParam();
  }
  
  public BufferedImage read( int imageIndex, ImageReadParam param )
    throws IOException 
  {
    return readFast( imageIndex, param );
  }
  
  /**
   * Reads the metadata, the compression ratio and the pixels. Then it orients the pixels, derives
   * display settings, and builds the image plus an intensity calculator over the same data.
   */
  public BufferedImage readFast( int imageIndex, ImageReadParam param ) throws IOException {
    ImageMonitor monitor = PerformanceProfiler.start( "RentarelImageReader:1" );
    this.readMetadata();
    int width = header.getWidth();
    int height = header.getHeight();
    // Stops before any pixel data is read from the stream.
    if( width <= 0 || height <= 0 ) {
      throw new IOException("Image has no data");
    }
    RentarelPacking packer = new RentarelPacking();
    
    // The ratio is truncated to int, so 8.7 becomes 8. If it cannot be parsed, the default packer
    // stays.
    if( header.containsKey( "RAXIS_COMPRESSION_RATIO" ) ) {
      try {
        packer = new RentarelPacking(
          (int)header.getFloat( "RAXIS_COMPRESSION_RATIO" ) );
      } catch( DtFormatException e ) {
        LOGGER.warn("Error reading compression ratio from header: " + e );
      }
    }
    
    int abort = 0;
    // Clears any abort request left over from an earlier read.
    this.clearAbortRequest();
    monitor.stop();
    
    monitor = PerformanceProfiler.start( "RentarelImageReader:2" );
    this.processImageStarted( imageIndex );
    this.getSourceRegion( param, width, height );
    int xSubsampling = 1;
    int ySubsampling = 1;
    int[] sourceBands = null;
    int[] destinationBands = null;
    Point destOffset = new Point( 0, 0 );
    if( param != null ) {
      xSubsampling = param.getSourceXSubsampling();
      ySubsampling = param.getSourceYSubsampling();
      sourceBands = param.getSourceBands();
      destinationBands = param.getDestinationBands();
      destOffset = param.getDestinationOffset();
    }
    monitor.stop();

    monitor = PerformanceProfiler.start( "RentarelImageReader:3" );
    short[] demoData = null;
    short[] reuse = null;
    // The destination's ushort array is offered for reuse. The pixels land in the caller's image
    // only if its length equals width*height.
    BufferedImage destination = param != null ? param.getDestination() : null;
    if( destination != null ) {
      DataBuffer dataBuffer = destination.getRaster().getDataBuffer(); 
      if( dataBuffer instanceof DataBufferUShort ) {
        reuse = ((DataBufferUShort)dataBuffer).getData();
      }
    }
    
    short[] data = readData( this.stream, reuse );
    monitor.stop();

    monitor = PerformanceProfiler.start( "RentarelImageReader:4" );
    // Integer.MAX_VALUE is used when the header has no saturation value or it cannot be parsed. A
    // parsed value is truncated to int.
    int saturationLevel = Integer.MAX_VALUE;
    DtHeader dtHeader = SsiMetadata.getDtHeader( this.metadata );
    if( dtHeader.containsKey( "SATURATED_VALUE" ) ) {
      try {
        saturationLevel = 
          (int)dtHeader.getDouble( "SATURATED_VALUE" );
      } catch( DtFormatException e ) {
        LOGGER.warn("Error reading saturation value from header: " + e + 
          ".  Using default value of " + saturationLevel );
      }
    } else {
      LOGGER.info( "Saturated value in header not found.  Using default value of " 
        + saturationLevel );
    }
    monitor.stop();
    
    monitor = PerformanceProfiler.start( "RentarelImageReader:5" );
    // A preferred orientation wins. The header is consulted only when none is set, and a header
    // error falls back to the default orientation.
    ImageDisplayOrientation imageDisplayOrientation =
      ImageDisplayOrientation.getPreferred();
    try { 
      if( imageDisplayOrientation == null ) {
        imageDisplayOrientation = 
          ImageDisplayOrientation.fromHeader( dtHeader );
      } 
    } catch( DtFormatException e ) {
      LOGGER.warn("Unable to change orientation of" +
      	" image: " + e );
      imageDisplayOrientation = 
        ImageDisplayOrientation.defaultInstance();
    }
    // Reorders the pixels in place before the statistics and the raster are built, so both see
    // display order. RaxisImageWriter undoes this with inverseTransform.
    imageDisplayOrientation.transform( data, width );
    monitor.stop();
    
    monitor = PerformanceProfiler.start( "RentarelImageReader:6" );
    // param must be null or a RentarelImageReadParam; any other ImageReadParam makes this cast throw
    // ClassCastException.
    RentarelImageReadParam mainParam = (RentarelImageReadParam)param;
    DisplayProperties props = mainParam != null ? mainParam.getDisplayProperties() : null;
    if( props == null ) {
      // Without caller settings, display properties come from the mean and standard deviation of
      // the oriented pixels.
      Statistics stats = Statistics.process( data, packer );
      //TODO Hardcoded default values lo
      double lo = 1.5;
      //TODO Hardcoded default values hi
      double hi = 5;
      double mean = stats.getMean();
      double standardDeviation = stats.getStandardDeviation();
      props = new DisplayProperties( mean, standardDeviation, saturationLevel, packer );
    }
    ColorLookup cl = props.getColorLookup();
    // Records the display properties and the orientation in the metadata. RaxisImageWriter reads
    // the orientation back from the metadata to restore file order.
    this.metadata.setDisplayProperties( props );
    this.metadata.setImageDisplayOrientation( imageDisplayOrientation );
    ColorModel colorModel = new RentarelColorModel( cl );
    
    WritableRaster raster = 
      this.createRaster( new DataBufferUShort( data, data.length ) );
    BufferedImage image = new BufferedImage( colorModel, raster, true, null );
    this.metadata.addDisplayTool( new DisplayPropsListener( props, data ) );
    monitor.stop();
    
    monitor = PerformanceProfiler.start( "RentarelImageReader:7" );
    // A second, single-band view of the same array, which the intensity calculator reads with the
    // packer.
    DataBufferUShort ramp1BufferUShort =
      new DataBufferUShort( data, data.length );
    SampleModel sm = 
      new BandedSampleModel(
        DataBuffer.TYPE_USHORT, width, height, 1 );
    Raster ramp1Raster =
      Raster.createWritableRaster(
        sm, ramp1BufferUShort, new Point(0,0) );
    PackingIntensityCalculator calc = 
      new PackingIntensityCalculator( 
        (WritableRaster)ramp1Raster, packer );
    this.metadata.setIntensityCalculator( calc );
    monitor.stop();
    
    return image;
  }
 
  //------------------------
  // ImageReader Overrides
  //------------------------
  
  /**
   * Sets the input source to use to the given ImageInputStream
   * or other Object.  The input source must be set before any of the 
   * querying or reading methods are used. If <code>seekForwardOnly</code>
   * is true, images and metadata may only be read in ascending order from
   * this input source. If <code>ignoreMetadata</code> is true, metadata
   * and thumbnails encountered while reading will be ignored and not made
   * available to the caller. <code>input</code> may be <code>null</code> 
   * to indicate that no source is available.
   * @see ImageReader#setInput
   * @param input the ImageInputStream or other Object to use for future
   *        decoding.
   * @param seekForwardOnly true if images and metadata are to be read
   *        in ascending order only.
   * @param ignoreMetadata true if metadata is to be ignored while reading.
   */
  public void setInput( Object input, boolean seekForwardOnly, boolean ignoreMetadata ) {

    // The superclass stores the input and applies its own checks first. setInputImpl then keeps a
    // typed reference to the stream.
    super.setInput( input, seekForwardOnly, ignoreMetadata );
    setInputImpl( input );
    
  }
  
  public void setInput( Object input, boolean seekForwardOnly ) {
    super.setInput( input, seekForwardOnly );
    setInputImpl( input );
  }
  
  public void setInput( Object input ) {
    super.setInput( input );
    setInputImpl( input );
  }
  
  private void checkIndex( int imageIndex ) {
    if( imageIndex != 0 ) {
      throw new IndexOutOfBoundsException("bad index");
    }
  }
  
  /**
   * This method is called by the <code>setInput</code> method in order to effectively
   * set the input.
   */
  private void setInputImpl( Object input ) {
    // Only an ImageInputStream or null is accepted; null clears the stream. The cached metadata
    // and header belong to the previous input, so they are dropped and read again from the new one.
    this.metadata = null;
    this.header = null;
    if( input == null ) {
      this.stream = null;
    } else if( input instanceof ImageInputStream ){
      this.stream = (ImageInputStream)input;
    } else {
      throw new IllegalArgumentException("bad input");
    }
  }  
  
  public void dispose() {
    // Drops the stream and the cached metadata and header, so any later read would have to parse
    // again.
    super.dispose();
    this.stream = null;
    this.metadata = null;
    this.header = null;
  }

}

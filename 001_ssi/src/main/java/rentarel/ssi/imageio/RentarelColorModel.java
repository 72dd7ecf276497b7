package rentarel.ssi.imageio;

import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Color model for 16-bit samples. It maps each sample through a ColorLookup to one gray level.
 */
public class RentarelColorModel extends ColorModel {
  
  //------
  // Data
  //------
  private final ColorLookup lookup;

  //--------------
  // Constructors
  //--------------
  
  public RentarelColorModel( ColorLookup lookup ) {
    super( 16 ); // 16 bits per pixel
    this.lookup = lookup;
  }

  //---------------------------
  // java.awt.image.ColorModel
  //---------------------------
  
  /*
   * Red, green and blue all take the gray value that the lookup maps
   * the 16-bit sample to, so the image is shown in shades of gray.
   */
  public int getRed( int shortToBeConverted ) {
    // The cast keeps only the low 16 bits, so a sample of 65535 reaches the lookup as -1.
    return lookup.convertToBGR((short)shortToBeConverted);
  }
  
  public int getGreen( int shortToBeConverted ) {
    return lookup.convertToBGR((short)shortToBeConverted);
  }
  
  public int getBlue( int shortToBeConverted ) {
    return lookup.convertToBGR((short)shortToBeConverted);
  }
  
  /**
   * Every pixel is fully opaque.
   */
  public int getAlpha( int shortToBeConverted ) {
    return 255;
  }

  /**
   * Pixels given as an int are not supported; only the array form below works.
   */
  public int[] getComponents( int pixel,
    int[] components,
    int offset ) {
      throw new UnsupportedOperationException( 
        "This method is not supported by this " +
        "color model." );
  }

  /**
   * The pixel must be a short[] whose first element is the sample. components, if not null, needs
   * at least offset + 4 entries: the values go to indices offset to offset + 3.
   */
  public int[] getComponents( Object pixel,
    int[] components,
    int offset ) {
    int color = this.lookup.convertToBGR(((short[])pixel)[0]);
    if (components == null) {
      components = new int[offset + 4];
    }
    components[offset] = color; // red 
    components[offset + 1] = color; // green
    components[offset + 2] = color; // blue
    components[offset + 3] = 255;   // opaque
    return components;
  }

  public int getDataElement( int[] components, int offset ) {
    throw new UnsupportedOperationException(
      "This method is not supported by this " +
      "color model." );
  }

  public boolean isCompatibleRaster( Raster raster ) {
    return (raster.getSampleModel() instanceof RentarelSampleModel);
  }

  public WritableRaster createCompatibleWritableRaster(
    int w,
    int h ) {
      // The buffer holds w*h shorts, one per pixel; a 100 x 50 raster gets 5000 elements.
      WritableRaster raster = WritableRaster.createWritableRaster(
        createCompatibleSampleModel(w,h),
        new DataBufferUShort( w*h ),
        new Point(0,0) );
      return raster;
  }

  public boolean isCompatibleSampleModel( SampleModel sm ) {
    return (sm instanceof RentarelSampleModel);
  }

  public SampleModel createCompatibleSampleModel(int w, int h) {
    return new RentarelSampleModel( w, h );
  }

  /**
   * The raster is left unchanged, since the model is always opaque and premultiplication has
   * nothing to change.
   */
  public ColorModel coerceData(
    WritableRaster raster,
    boolean is_alpha_premultiplied
  ) {
    return this;
  }
  
}

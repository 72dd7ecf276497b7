/*
 * Read parameter that carries optional DisplayProperties into RentarelImageReader.readFast. When
 * none are set, the reader derives them from the pixel statistics.
 */
package rentarel.ssi.imageio;

import javax.imageio.ImageReadParam;

import rentarel.ssi.image.DisplayProperties;

public class RentarelImageReadParam extends ImageReadParam {
  
  //------
  // Data
  //------
  private DisplayProperties props;
  
  //--------------
  // Constructors
  //--------------
  public RentarelImageReadParam() {}
  
  public RentarelImageReadParam( DisplayProperties props ) {
    this.props = props;
  }
  
  //---------
  // Methods
  //---------
  public void setDisplayProperties( DisplayProperties props ) {
    this.props = props;
  }
  
  public DisplayProperties getDisplayProperties() {
    return this.props;
  }
  
}

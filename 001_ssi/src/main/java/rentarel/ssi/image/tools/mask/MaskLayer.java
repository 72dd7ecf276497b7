package rentarel.ssi.image.tools.mask;

import java.awt.Graphics2D;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.IntensityCalculator;

/** a mask layer */
public interface MaskLayer extends Actor {
  /** paint the layer */
  void paint(Graphics2D gr2d);
  
  /**
   * for masks: apply the layer to the data by setting intensities to 0.
   * Called when saving a mask file.
   */
  void apply(IntensityCalculator ic);
}

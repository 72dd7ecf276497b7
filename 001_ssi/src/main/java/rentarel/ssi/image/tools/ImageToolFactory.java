/*
 * Creates an array of image tools from a DtHeader and an IntensityCalculator.
 */
package rentarel.ssi.image.tools;

import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.jdtrektools.DtHeader;

public interface ImageToolFactory {
    ImageTool[] createImageTools(DtHeader header, IntensityCalculator calc);
}

/*
 * Lays out one unsigned 16-bit band per pixel, with rows packed back to back.
 */
package rentarel.ssi.imageio;

import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

/**
 * A sample model for short valued raster data.
 */
public class RentarelSampleModel extends PixelInterleavedSampleModel
{
    public RentarelSampleModel(int w, int h)
    {
        // Pixel stride 1 and scanline stride w put sample (x, y) at index y*w+x; for w=100, (3, 2)
        // is at 203.
        super(DataBuffer.TYPE_USHORT, w, h, 1, w, new int[] {0});
    }

    public SampleModel createCompatibleSampleModel(int w, int h)
    {
        return new RentarelSampleModel(w, h);
    }
}

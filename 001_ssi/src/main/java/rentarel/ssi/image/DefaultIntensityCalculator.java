package rentarel.ssi.image;

import java.awt.image.WritableRaster;

import org.apache.log4j.Logger;

import rentarel.ssi.image.util.Statistics;

/**
 *  A "raw" intensity calculator that peeks into a Raster to get the
 *  pixel intensities.
 */
public class DefaultIntensityCalculator implements IntensityCalculator {
    /**
     * Only band 0 is read or written. setIntensity passes a one-element array, so the raster must
     * have a single band.
     */
    protected final WritableRaster raster;

    /**
     * Every setIntensity call reuses this array to avoid an allocation per pixel, so calls must
     * not overlap across threads.
     */
    private final int[] setArray = new int[1];

    public DefaultIntensityCalculator(WritableRaster raster) {
        this.raster = raster;
    }

    /**
     *  Look at the given Raster to get the intensity.
     *
     *  @param x        x pixel coordinate
     *  @param y        y pixel coordinate
     *
     *  @return         The intensity at (x, y)
     */
    public int getIntensity(int x, int y) {
        try {
            // Passing null makes the raster allocate a fresh array on each call. Only band 0 is
            // returned.
            return raster.getPixel(x, y, (int[])null)[0];
        } catch(ArrayIndexOutOfBoundsException e) {
            Logger.getLogger(getClass()).warn( "Array index out of bounds: " + x + ", " +
                                                    y);
            // Out-of-range reads log a warning and return -1 instead of throwing.
            return -1;
        }
    }

    /**
     *  Set the given Raster's value at (x, y)
     *
     *  @param x        x pixel coordinate
     *  @param y        y pixel coordinate
     *  @param i        Intensity at (x, y)
     */
    public void setIntensity(int x, int y, int i) {
        setArray[0] = i;
        // Out-of-range writes are not caught and throw ArrayIndexOutOfBoundsException.
        raster.setPixel(x, y, setArray);
    }

    /**
     *  Obtain information about a group of pixels
     *
     *  @param x        x coordinate of top left pixel
     *  @param y        y coordinate of top left pixel
     *  @param w        width of rectangle
     *  @param h        height of rectangle
     *
     *  @return         The sum, average, std. deviation, and other
     *                  statistics of the set of pixels in the specified
     *                  rectangle.
     */
    public Statistics getStatistics(int x, int y, int w, int h) {
        //  Create a view into the Raster covering only the
        //  requested rectangle.
        WritableRaster view = raster.createWritableChild(x,         //  origin X in parent
                                            y,         //  origin Y in parent
                                            w,         //  Width
                                            h,         //  Height
                                            0,         //  X of first pixel in view
                                            0,         //  Y of first pixel in view
                                            new int[] { 0 });   //  We want the only band

        // The child shares the parent's data. A rectangle outside the raster makes
        // createWritableChild throw RasterFormatException.
        return Statistics.process(view);
    }

    
    /**
     * Create a child IntensityCalculator that views the IntensityCalculator
     * under a different pixel coordinate system. Thus any translations that
     * need to be made are made transparently to the client by the child
     * IntensityCalculator.
     *
     * @param xoff              X offset of child pixel in parent coordinates
     * @param yoff              Y offset of child pixel in parent coordinates
     *
     * @return      A new IntensityCalculator which asks for intentisty information
     *              based at (xoff,yoff) of its parent.
     */
    public IntensityCalculator createChild(int xoff, int yoff) {
        // The child shifts coordinates by the offsets: createChild(10, 20).getIntensity(1, 2)
        // reads (11, 22) here.
        return new ChildIntensityCalculator(this, xoff, yoff);
    }

    /**
     * Offsets add up through nesting: offsets (5, 5) and then (3, 1) read the root at (x + 8, y +
     * 6).
     */
    private class ChildIntensityCalculator implements IntensityCalculator {
        private final IntensityCalculator ic;
        private final int xoff, yoff;

        public ChildIntensityCalculator(IntensityCalculator ic, int xoff, int yoff) {
            this.ic = ic;
            this.xoff = xoff;
            this.yoff = yoff;
        }

        public int getIntensity(int x, int y) {
            return ic.getIntensity(x + xoff, y + yoff);
        }
        
        public void setIntensity(int x, int y, int i) {
            ic.setIntensity(x + xoff, y + yoff, i);
        }
        
        public Statistics getStatistics(int x, int y, int w, int h) {
            // Only the origin is shifted. Width and height pass through unchanged.
            return ic.getStatistics(x + xoff, y + yoff, w, h);
        }
        
        public IntensityCalculator createChild(int xoff, int yoff) {
            return new ChildIntensityCalculator(this, xoff, yoff);
        }
    }
}

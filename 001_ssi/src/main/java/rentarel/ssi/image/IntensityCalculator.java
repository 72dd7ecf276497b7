/*
 * Declares per-pixel intensity access: read and write a value at x,y, compute statistics over a
 * rectangle, and create a child calculator.
 */
package rentarel.ssi.image;

import rentarel.ssi.image.util.Statistics;

public interface IntensityCalculator
{
    public int getIntensity(int x, int y);
    
    public void setIntensity(int x, int y, int val);

    public Statistics getStatistics(int x, int y,
                                        int width, int height);

    public IntensityCalculator createChild(int x, int y);
}

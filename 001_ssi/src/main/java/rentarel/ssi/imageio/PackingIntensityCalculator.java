/*
 * Reports raster intensities through a RentarelPacking, so callers get unpacked values instead of
 * raw stored samples.
 */
package rentarel.ssi.imageio;

import java.awt.image.WritableRaster;

import rentarel.ssi.image.DefaultIntensityCalculator;
import rentarel.ssi.image.RentarelPacking;
import rentarel.ssi.image.util.Statistics;

public class PackingIntensityCalculator extends DefaultIntensityCalculator {

	private final RentarelPacking packing; 
	
	public PackingIntensityCalculator(WritableRaster raster, RentarelPacking packing) {
		super(raster);
		this.packing = packing;
	}
	
	/**
	 * Takes the raw sample from the superclass and passes it through safeUnpack.
	 */
	public final int getIntensity(int x, int y) {
		return packing.safeUnpack(super.getIntensity(x, y));
	}

	@Override
	public Statistics getStatistics(int xoff, int yoff, int w, int h) {

		// The child raster covers the w by h region at xoff, yoff, keeps only band 0 and is
		// re-based to 0,0; it is passed with the packing to Statistics.process.
		Statistics rasterData = Statistics.process(raster.createChild(
				xoff, 
				yoff, 
				w, 
				h, 
				0, 
				0, 
				new int[]{0}
		), packing);
			
		return rasterData;
	}
	
}

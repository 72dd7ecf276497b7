package rentarel.ssi.imageio;

import java.awt.Color;
import java.util.Arrays;

import org.apache.log4j.Logger;

import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.image.RentarelPacking;
import rentarel.ssi.image.prefs.MutableColor;

/**
 * Lookup table translating grey-scale pixel values to opaque ARGB colors.
 */
public class ColorLookup
{
	private static final Logger LOGGER = Logger.getLogger(ColorLookup.class);
    
	private static final int ALPHA_SHIFT = 24;
	private static final int RED_SHIFT = 16;
	private static final int GREEN_SHIFT = 8;
	private static final int BLUE_SHIFT = 0;
	private static final int RED_MASK = 0x00ff0000;
	private static final int GREEN_MASK = 0x0000ff00;
	private static final int BLUE_MASK = 0x000000ff;

	/**
	 * 2*65536 = 131072 entries. The convert methods mask each short to 0..65535, so they never
	 * read entries at 65536 and above; only the fill ranges reach them.
	 */
	private static final int NUM_VALUES = 2*65536;

	/**
	 * Each entry is an opaque ARGB int, indexed by the unsigned pixel value.
	 */
	private final int[] lut = new int[NUM_VALUES];

    private final RentarelPacking packing;
    /** Color used for values at or above the saturation value. */
    private final MutableColor satColorProp;

    public ColorLookup(RentarelPacking packing)
    {
        this.packing = packing;
        // The saturation color is read through this shared property on every rebuild, so a changed
        // color takes effect at the next updateColors.
        this.satColorProp = DisplayProperties.SAT_COLOR;
    }
	
	/**
	 * Rebuilds the lookup table from the display properties.
	 * @param properties
	 */
	public void updateColors(DisplayProperties properties)
	{
    	//Determine bounds
        int clampHigh = (int)properties.getClampHigh();
        int clampLow = (int)properties.getClampLow();

        //Determine saturation
        int satValue = (int)properties.getSaturation();
        
        // Either branch rebuilds the whole table; invert only chooses which ramp is used.
        if (properties.isInvert())
            setClampsInverted(clampLow,clampHigh,satValue);
        else
            setClamps(clampLow,clampHigh,satValue);
	}
	
	
	/**
	 * Requires 0 <= clampLow <= clampHigh <= NUM_VALUES, or Arrays.fill throws. Steps run in this
	 * order: black below the ramp, the ramp, white above it, and finally the saturation color
	 * overwriting from satValue up.
	 */
	private void setClamps(int clampLow, int clampHigh, int satValue) {
		// 255<<24 is 0xFF000000, which is opaque black.
		Arrays.fill(lut, 0, clampLow, 255<<ALPHA_SHIFT);

		// If packing, we need to add up multiple values for gradiation
		// Else packed values just jump to full white
		if (packing.isPacking() && (packing.isPacked(clampLow) || packing.isPacked(clampHigh)) )
		{
			// low, high and range are in unpacked units, so the ramp spreads over real intensities
			// rather than packed codes.
			int low = packing.safeUnpack(clampLow);
			int high = packing.unpack(clampHigh);
			int range = high-low;
			// The threshold is capped at clampHigh so the second loop never writes past the ramp.
			int threshold = Math.min(clampHigh, packing.getThreshold());

			//Below the threshold, count up without packed values to interpolate
			for (int i = clampLow; i < threshold; i++)
			{
				// Integer arithmetic. For example, clampLow 100, range 256 and i 228 give
				// 255*128/256 = 127.
				short scaled = (short)(255*(i-clampLow)/range);
				lut[i] = 0xFF000000 | (scaled << RED_SHIFT) |
						(scaled << GREEN_SHIFT) | (scaled << BLUE_SHIFT);
			}

			//Above the threshold, interpolate over the unpacked values
			for (int i = Math.max(threshold, clampLow); i < clampHigh; i++)
			{
				short scaled = (short)(255*(packing.unpack(i)-low)/range);
				lut[i] = 0xFF000000 | (scaled << RED_SHIFT) |
						(scaled << GREEN_SHIFT) | (scaled << BLUE_SHIFT);
			}
		}
		else
		{
			//Without packing, just count up for interpolation
			int range = clampHigh-clampLow;
			for (int i = clampLow; i < clampHigh; i++)
			{
				// Double division, then truncation. For example, 128 steps over a range of 256
				// gives 127.5, which becomes 127. Because i stops at clampHigh-1, the ramp never
				// quite reaches 255.
				short scaled = (short)(255*((double)(i-clampLow))/range);
				lut[i] = 0xFF000000 | (scaled << RED_SHIFT) |
						(scaled << GREEN_SHIFT) | (scaled << BLUE_SHIFT);
			}
		}

		// Rest goes above the clamp as full white.
		Arrays.fill(lut, clampHigh, NUM_VALUES, 0xffffffff );

		// This runs after the white fill so saturation overrides both the ramp and the above-clamp
		// entries. A value of -1 means no saturation color.
		if (satValue != -1 && satValue < NUM_VALUES)
		{
			// Saturated values get the saturation color.
			Arrays.fill(lut, satValue, NUM_VALUES, satColorProp.getColor().getRGB());
		}
		// A value this large is only logged, and the table keeps no saturation color.
		if (satValue >= NUM_VALUES) {
			LOGGER.warn("Saturation value " + satValue + " is greater than the " +
					"max value of " + NUM_VALUES);
		}
	}

	// Same as setClamps, with the grey ramp inverted.
	private void setClampsInverted(int clampLow, int clampHigh, int satValue) {
		// Inverted: values below the ramp become opaque white.
		Arrays.fill(lut, 0, clampLow, 0xffffffff);

		// If packing, we need to add up multiple values for gradiation
		// Else packed values just jump to full black
		if (packing.isPacking() && (packing.isPacked(clampLow) || packing.isPacked(clampHigh)) )
		{
			int low = packing.safeUnpack(clampLow);
			int high = packing.unpack(clampHigh);
			int range = high-low;
			int threshold = Math.min(clampHigh, packing.getThreshold());

			//Below the threshold, count up without packed values to interpolate
			for (int i = clampLow; i < threshold; i++)
			{
				// This is 255 minus the normal ramp value. For example, 127 becomes 128.
				short scaled = (short)(255-255*(i-clampLow)/range);
				lut[i] = 0xFF000000 | (scaled << RED_SHIFT) |
						(scaled << GREEN_SHIFT) | (scaled << BLUE_SHIFT);
			}

			//Above the threshold, interpolate over the unpacked values
			for (int i = Math.max(threshold, clampLow); i < clampHigh; i++)
			{
				short scaled = (short)(255-255*(packing.unpack(i)-low)/range);
				lut[i] = 0xFF000000 | (scaled << RED_SHIFT) |
						(scaled << GREEN_SHIFT) | (scaled << BLUE_SHIFT);
			}
		}
		else
		{
			//Without packing, just count up for interpolation
			int range = clampHigh-clampLow;
			for (int i = clampLow; i < clampHigh; i++)
			{
				short scaled = (short)(255-255*(i-clampLow)/range);
				lut[i] = 0xFF000000 | (scaled << RED_SHIFT) |
						(scaled << GREEN_SHIFT) | (scaled << BLUE_SHIFT);
			}
		}

		// Rest goes above the clamp as full black.
		Arrays.fill(lut, clampHigh, NUM_VALUES, 0xff000000 );

		// As in setClamps, this overrides everything from satValue up; -1 means none.
		if (satValue != -1 && satValue < NUM_VALUES )  {

			// Saturated values get the saturation color.
			Arrays.fill(lut, satValue, NUM_VALUES, satColorProp.getColor().getRGB());
		}

		if (satValue >= NUM_VALUES) {
			LOGGER.warn("Saturation value " + satValue + " is greater than the " +
					"max value of " + NUM_VALUES);
		}
	}
	
	
	private void setClampsColor(int clampLow, int clampHigh, int range, int satValue) {
		Arrays.fill(lut, 0, clampLow, 0xff000000);
		
		float[] rgbRet = new float[3];

		// TODO: this calculation should take packing into account as well.
		for (int i = clampLow; i < clampHigh; i++)
		{
			float hue = i/(float)range;
			rgbRet = Color.getHSBColor(hue, 1, 1).getRGBColorComponents(rgbRet);
			lut[i] = 0xFF000000 | (int)(rgbRet[2]*255) << RED_SHIFT | (int)(rgbRet[1]*255) << GREEN_SHIFT | (int)(rgbRet[0]*255) << BLUE_SHIFT;
		}
		// Rest goes above the clamp as full white.
		Arrays.fill(lut, clampHigh, NUM_VALUES, 0xffffffff );

		if (satValue != -1 && satValue < NUM_VALUES)
		{
            // Saturated values get the saturation color.
			Arrays.fill(lut, satValue, NUM_VALUES, satColorProp.getColor().getRGB());
		}
		if (satValue >= NUM_VALUES) {
			LOGGER.warn("Saturation value " + satValue + " is greater than the " +
					"max value of " + NUM_VALUES);	
		}
	}

	
	/*
	 * Produces an ARGB int array from grey-scale values.
	 */
	public int[] convert(short[] grey)
	{
		int[] color = new int[grey.length];

		// Masking maps negative shorts to 32768..65535; for example, -1 reads entry 65535.
		for (int i=0; i<color.length; i++)
		{
			//Mask to treat the value as unsigned
			color[i] = lut[grey[i] & 0xFFFF];
		}
		
		return color;
	}

	/*
	 * Produces a BGR byte buffer from grey-scale values.
	 * Does not produce an alpha value, so provides an easy way to
	 * convert to JPG or TIFF.
	 */
	public byte[] convertToBGR(short[] grey)
	{
		// Three bytes per pixel, in blue, green, red order.
		byte[] color = new byte[grey.length*3];
		convertToBGR(grey, color);
		return color;
	}
	
	public void convertToBGR(short[] grey, byte[] color)
	{
		// The assert runs only with assertions enabled. Without them, a shorter array throws
		// ArrayIndexOutOfBoundsException, and extra trailing bytes are left untouched.
		assert (color.length == grey.length*3);

		int ij;
		int value;

		for (int i=0; i<grey.length; i++)
		{
			//Mask to treat the value as unsigned
			value = lut[ grey[i] &0xFFFF ];
			ij = i*3;
			// Alpha is dropped; only the three color bytes are written.
			color[   ij] = (byte)((value & BLUE_MASK) >> BLUE_SHIFT);
			color[ij+1] = (byte)((value & GREEN_MASK) >> GREEN_SHIFT);
			color[ij+2] = (byte)((value & RED_MASK) >> RED_SHIFT);
		}
	}
	
	
	/**
	 * Returns the blue component of the color for a grey-scale value.
	 * @param grey
	 */
	public final int convertToBGR(short grey)
	{
		int bgr;
		
		//Mask to treat the value as unsigned
		bgr = lut[grey & 0xFFFF];
		
		// Ramp entries have equal red, green and blue, so blue gives the grey level. For the
		// saturation color, only its blue part is returned.
		return (bgr & BLUE_MASK) >> BLUE_SHIFT;
	}
}

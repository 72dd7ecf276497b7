package rentarel.ssi.image;

import rentarel.ssi.image.util.Statistics;

/**
 * Used to know how to handle data that is being packed. Only ratios of
 * 8, 16 and 32 are accepted; any other ratio will give an exception.
 */
public final class RentarelPacking
{
	/** The shift (log2 of the factor) by which the data will be divided if saved as a raw file. **/
    private final int ratio;
    
    /** 
     * A ratio of -1 indicates that no packing is being done.
     */
    private static final int NO_PACKING = -1;

    /**
     * The default, no packing, constructor.
     */
    public RentarelPacking()
    {
	this.ratio = NO_PACKING;
    }
    
    /**
     * The packing ratio is the amount by which data is divided when it is
     * saved to disk. The accepted factors are 8, 16, and 32.
     * @param ratio The packing factor
     */
    public RentarelPacking(int ratio)
    {
	if (ratio == 8)
	{
	    // The factor is stored as a shift: 8 = 2^3, 16 = 2^4, 32 = 2^5.
	    this.ratio = 3;
	}
	else if (ratio == 16)
	{
	    this.ratio = 4;
	}
	else if (ratio == 32)
	{
	    this.ratio = 5;
	}
	else
	    throw new IllegalArgumentException(
		    "ratio must be 8, 16 or 32");
    }
    
    /**
     * Returns the factor by which data should be divided before it is saved.
     */
    public int getRatio()
    {
	// Without packing the shift is -1, so this yields (int) 0.5 = 0.
	return (int) Math.pow(2, ratio);
    }
    
    /**
     * Returns the value at which packing should begin to be done.
     * @return The threshold value.
     */
    public int getThreshold()
    {
        return 32768;
    }
    
    /**
     * Returns true if packing is being done.
     * @return True if packing is being done.
     */
    public final boolean isPacking()
    {
	return ratio != NO_PACKING;
    }
    
    /** 
     * Returns true if the value has already been packed, false otherwise.
     * @param value The value to check.
     * @return Returns true if the value has already been packed.
     */
    public final boolean isPacked(int value)
    {
	// Packed values carry the 0x8000 flag, so any value above 32767 counts as packed.
	return value > 32767;
    }
    
    /** 
     * Returns true if the value needs to be packed in order to to be
     * stored in a 16 bit value, false otherwise.
     * @param value The value to check.
     * @return Returns true if the value needs to be packed.
     */
    public final boolean needsPacking(int value)
    {
	return value > 32767;
    }
    
    /**
     * Packs the value if it is not already packed and needs to be packed.
     * @param value The value to pack
     * @return The packed value.
     */
    public final int safePack(int value)
    {
        if (!isPacking())
        {
            return value;
        }
        if (!needsPacking(value))
        {
            return value;
        }
        return pack(value);
    }

    /**
     * Unpacks the value if it is packed and needs to be unpacked.
     * @param value The value to unpack
     * @return The unpacked value.
     */
    public final int safeUnpack(int value)
    {
        if (!isPacking())
        {
            return value;
        }
        if (!isPacked(value))
        {
            return value;
        }
        return unpack(value);
    }

    /** 
     * Packs the value. 
     * @param value The value to pack.
     * @return The packed value.
     */
    public final int pack(int value)
    {
	assert isPacking();
	assert needsPacking(value);
	// This divides by the factor and sets the flag. With factor 8, 100000 >> 3 = 12500, and 12500
	// | 0x8000 = 45268. Inputs must stay below 32768 << shift (262144 for factor 8) to fit in 16
	// bits.
	return (value >> ratio) | 0x8000;
    }
    
    /** 
     * Unpacks the value. 
     * @param value The value to unpack.
     * @return The unpacked value.
     */
    public final int unpack(int value)
    {
	assert isPacking();
	assert isPacked(value);
	// The low shift bits are lost. 45268 gives 12500 << 3 = 100000, and 100007 would pack and
	// unpack to 100000 too.
	return (value & 0x7fff) << ratio;
    }
    
    /**
     * Returns a Statistics object that knows how to unpack values.
     */
    public final Statistics getStatistics(short[] data)
    {
        Statistics stats = new Statistics();
        for (int i = 0; i < data.length; i++) 
        {
            // The short is read as unsigned so packed values come out as 32768..65535 instead of
            // negative.
            int pixel = data[i] & 0xffff;
            if (isPacking() && (pixel & 0x8000) != 0)
            {
                pixel = (pixel & 0x7fff) << ratio;
            }
            stats.add(pixel);
        }
        return stats;
    }
}

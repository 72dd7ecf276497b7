package rentarel.ssi.jdtrektools.header.raxis;

import java.io.IOException;
import java.math.BigDecimal;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

class FieldFloat extends Field
{

	/**
	 * Stays 0 until read is called.
	 */
	private BigDecimal value = new BigDecimal("0");
	
	public FieldFloat(String name, String desc)
	{
		super(name, desc);
	}

	public int bytesRequired()
	{
		return 4;
	}
	
	public int read(ImageInputStream iis) throws IOException
	{
		// The float's decimal text is kept, so 0.1f becomes 0.1. A NaN or infinite float makes the
		// constructor throw NumberFormatException.
		value = new BigDecimal(Float.toString(iis.readFloat()));
		return bytesRequired();
	}

	public int write(ImageOutputStream iis) throws IOException
	{
		// Narrowing back to float gives the same float that was read.
		iis.writeFloat(value.floatValue());
		return bytesRequired();
	}

	public BigDecimal floatValue()
	{
		return value;
	}

	public String stringValue()
	{
		return String.valueOf(value);
	}
	
}

/*
 * Holds one 4-byte signed integer header field, read and written in the stream's current byte
 * order, and offers it as an int, a BigDecimal or text.
 */
package rentarel.ssi.jdtrektools.header.raxis;

import java.io.IOException;
import java.math.BigDecimal;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

class FieldInt extends Field
{

	private int value = 0;
	
	public FieldInt(String name, String desc)
	{
		super(name, desc);
	}

	public int bytesRequired()
	{
		return 4;
	}
	
	public int read(ImageInputStream iis) throws IOException
	{
		value = iis.readInt();
		return bytesRequired();
	}

	public int write(ImageOutputStream iis) throws IOException
	{
		iis.writeInt(intValue());
		return bytesRequired();
	}

	public int intValue()
	{
		return value;
	}

	public BigDecimal floatValue()
	{
		// The conversion is exact, so 1024 becomes 1024 with scale 0.
		return new BigDecimal(value);
	}

	public String stringValue()
	{
		return String.valueOf(value);
	}
	
}

/*
 * Reads and writes a fixed run of 4-byte floats as one header field, keeping each float as a
 * BigDecimal built from its decimal text. The element count is fixed at construction, so the byte
 * size and both loops follow the array length, e.g. 6 elements take 24 bytes.
 */
package rentarel.ssi.jdtrektools.header.raxis;

import java.io.IOException;
import java.math.BigDecimal;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

class FieldFloatArray extends Field
{

	private final BigDecimal[]
		value;

	public FieldFloatArray(String name, String desc, int nelements)
	{
		super(name, desc);
		value = new BigDecimal[nelements];
	}

	public int bytesRequired()
	{
		return 4 * value.length;
	}
	
	public int read(ImageInputStream iis) throws IOException
	{
		final int length = value.length;
		for (int i = 0; i < length; i++)
		{
			value[i] = new BigDecimal(Float.toString(iis.readFloat()));
		}
		return bytesRequired();
	}

	public int write(ImageOutputStream iis) throws IOException
	{
		final int length = value.length;
		for (int i = 0; i < length; i++)
		{
			iis.writeFloat(value[i].floatValue());
		}
		return bytesRequired();
	}

	
    public String stringValue()
	{
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < value.length; i++)
    	{
    		buf.append(value[i]).append(' ');
    	}
    	// Drops the final space, so 1.5 and 2 print as "1.5 2".
    	buf.setLength(buf.length() - 1);
    	return buf.toString();
	}
	
	public BigDecimal[] floatArrayValue()
	{
		return value.clone();
	}
}

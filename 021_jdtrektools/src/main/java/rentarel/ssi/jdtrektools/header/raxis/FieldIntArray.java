/*
 * Holds a fixed count of 4-byte integers as one header field. Reads fill the array in place and
 * writes emit it in the same order, each taking 4 times the count in bytes, e.g. 80 bytes for 20
 * elements.
 */
package rentarel.ssi.jdtrektools.header.raxis;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

class FieldIntArray extends Field
{

	private final int[] value;

	public FieldIntArray(String name, String desc, int nelements)
	{
		super(name, desc);
		value = new int[nelements];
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
			value[i] = iis.readInt();
		}
		return bytesRequired();
	}

	public int write(ImageOutputStream iis) throws IOException
	{
		final int length = value.length;
		for (int i = 0; i < length; i++)
		{
			iis.writeInt(value[i]);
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
    	// Removes the trailing separator, so {3, 7} prints as "3 7".
    	buf.setLength(buf.length() - 1);
    	return buf.toString();
	}
	
	public int[] intArrayValue()
	{
		// Returns a copy, so callers cannot change the stored values.
		return value.clone();
	}

}

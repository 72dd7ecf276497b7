package rentarel.ssi.jdtrektools.header.raxis;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Fixed-width byte field. Its width is set in the constructor and never changes.
 */
class FieldString extends Field
{

	private final int
		length;
	
	/**
	 * Null until read is called, so stringValue returns null before then.
	 */
	private String
		value = null;
	
	public FieldString(String name, String desc, int length)
	{
		super(name, desc);
		this.length = length;
	}

	public int bytesRequired()
	{
		return length;
	}
	
	public int read(ImageInputStream iis) throws IOException
	{
		final byte[] buf = new byte[length];
		iis.readFully(buf);
		// Decoded with the platform default charset. Any padding bytes stay in the value.
		value = new String(buf);
		return length;
	}

	public int write(ImageOutputStream iis) throws IOException
	{
		// Encoded with the platform default charset and sized to the field width.
		iis.write(Arrays.copyOf(value.getBytes(), length));
		return bytesRequired();
	}

	public BigDecimal floatValue()
	{
		return new BigDecimal(value);
	}

	public int intValue()
	{
		// parseInt does not trim, so padding around the digits is trimmed first.
		return Integer.parseInt(value.trim());
	}

	public String stringValue()
	{
		return value;
	}
	
}

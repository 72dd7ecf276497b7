/*
 * Header field of rows by columns of 4-byte floats, read and written row after row and held as
 * BigDecimals. It takes 4 × rows × cols bytes, so 36 for 3 by 3.
 */
package rentarel.ssi.jdtrektools.header.raxis;

import java.io.IOException;
import java.math.BigDecimal;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Fixed rows by columns of 4-byte floats, stored row after row.
 */
class FieldFloat2dArray extends Field
{

	private final BigDecimal[][]
		value;

	public FieldFloat2dArray(String name, String desc, int rows, int cols)
	{
		super(name, desc);
		value = new BigDecimal[rows][cols];
	}

	public int bytesRequired()
	{
		return 4 * value.length * value[0].length;
	}

	public int read(ImageInputStream iis) throws IOException
	{
		for (int i = 0; i < value.length; i++)
		{
			for (int j = 0; j < value[i].length; j++)
			{
				// Going through Float.toString keeps the float's shortest decimal form; stripping
				// zeros turns 100.0f into 1E+2, which toPlainString prints as 100.
				value[i][j] = new BigDecimal(Float.toString(iis.readFloat())).stripTrailingZeros();
			}
		}
		return bytesRequired();
	}

	public int write(ImageOutputStream iis) throws IOException
	{
		for (int i = 0; i < value.length; i++)
		{
			for (int j = 0; j < value[i].length; j++)
			{
				iis.writeFloat(value[i][j].floatValue());
			}
		}
		return bytesRequired();
	}

	public String stringValue()
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < value.length; i++)
		{
			for (int j = 0; j < value[i].length; j++)
			{
				buf.append(value[i][j].toPlainString()).append(' ');
			}
		}
		// Drops the space after the last value.
		buf.setLength(buf.length() - 1);
		return buf.toString();
	}

	/**
	 * Returns a copy of one row.
	 */
	public BigDecimal[] floatArrayValue(int row)
	{
		return value[row].clone();
	}
}

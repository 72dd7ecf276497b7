package rentarel.ssi.jdtrektools.header.raxis;

import java.io.IOException;
import java.math.BigDecimal;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/** An abstract field in a RAXIS image header. All fields in the RAXIS header
 * must extend this class and override the required methods. The value access
 * methods throw an UnsupportedOperationException if not overridden, so it is
 * quite easy to catch an illegal use of the field.
 */
public abstract class Field
{
	
	private final String
		name,
		desc;
	
	public Field(String name, String desc)
	{
		this.name = name;
		this.desc = desc;
	}
	
	
	public String name()
	{
		return this.name;
	}
	
	public String desc()
	{
		return this.desc;
	}

	
	/**
	 * Text form of the value, used by toString and by the header table model.
	 */
	public abstract String stringValue();

	/**
	 * The default throws UnsupportedOperationException, so a subclass overrides only the accessors
	 * that fit its stored type, and any other accessor fails at once.
	 */
	public int intValue()
	{
		throw new UnsupportedOperationException();
	}

	public int[] intArrayValue()
	{
		throw new UnsupportedOperationException();
	}

	public BigDecimal floatValue()
	{
		throw new UnsupportedOperationException();
	}

	public BigDecimal[] floatArrayValue()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Indexed form of floatArrayValue. It fails here unless a subclass overrides it.
	 */
	public BigDecimal[] floatArrayValue(int index)
	{
		throw new UnsupportedOperationException();
	}

	
	/**
	 * Number of bytes this field takes in the header. It must match what read and write consume,
	 * or every later field is misaligned.
	 */
	public abstract int bytesRequired();

	/**
	 * Returns the byte count the field accounts for. RxHeader adds these up to find where padding
	 * starts.
	 */
	public abstract int read(ImageInputStream iis) throws IOException;

	public abstract int write(ImageOutputStream iis) throws IOException;
	
	
	public String toString()
	{
		return "Field: [name = " + name + ", description = " + desc + ", value = " + stringValue() + "]";
	}
	
}

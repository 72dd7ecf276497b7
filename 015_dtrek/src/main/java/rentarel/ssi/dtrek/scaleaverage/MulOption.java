/*
 * Fixed set of named options, each registering itself in a shared list at construction so getAll
 * and valueOf can enumerate them in declaration order.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MulOption
{
	/**
	 * Declared before the constants so it exists when their constructors add to it.
	 */
	private static final List all = new LinkedList();
	public static final MulOption AUTO = new MulOption("Auto - intelligent");
	public static final MulOption REDUNDANCY = new MulOption("Auto - redundancy");
	public static final MulOption FRACTION = new MulOption("Auto - fraction");
	public static final MulOption EXPLICIT = new MulOption("Explicit");
	private final String name;

	public static MulOption[] getAll()
	{
		return (MulOption[]) all.toArray(new MulOption[all.size()]);
	}

	public static MulOption valueOf(final String name)
	{
		for (Iterator i = all.iterator(); i.hasNext();)
		{
			MulOption mul = (MulOption) i.next();
			// Exact, case-sensitive match; null input or an unknown name yields null.
			if (mul.name.equals(name))
				return mul;
		}
		return null;
	}

	private MulOption(final String name)
	{
		this.name = name;
		all.add(this);
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}

/*
 * Fixed addend choices as singletons that register themselves in a shared list on class load, for
 * listing in declaration order or lookup by name.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AddOption {
	/**
	 * Must stay above the constants: static initializers run in textual order, and the
	 * constructors add to this list.
	 */
	private static final List all = new LinkedList();

	public static final AddOption AUTO = 
		new AddOption("Auto - intelligent");
	public static final AddOption RMERGE = 
		new AddOption("Auto - rmerge");
	public static final AddOption RMERGE_MUL = 
		new AddOption("Auto - rmerge multiplier");
	public static final AddOption EXPLICIT = 
		new AddOption("Explicit");
	
	/**
	 * Exact, case-sensitive match on the display name; null if none matches.
	 */
	public static AddOption valueOf(String name) {
		for (Iterator iter = all.iterator(); iter.hasNext();) {
			AddOption addOption = (AddOption) iter.next();
			if (addOption.name.equals(name)) {
				return addOption;
			}
		}
		return null;
	}
	
	public static AddOption[] getAll() {
		return (AddOption[]) all.toArray(new AddOption[all.size()]);
	}
	
	private final String name;

	private AddOption(String name) {
		this.name = name;
		all.add(this);
	}
	
	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}

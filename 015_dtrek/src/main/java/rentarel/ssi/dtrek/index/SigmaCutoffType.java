/*
 * A fixed set of two named cutoff constants, with lookup by name and a property editor that offers
 * both values. Each constructor call appends the new instance to the static list that valueOf
 * scans.
 */
package rentarel.ssi.dtrek.index;

import java.beans.PropertyEditorManager;
import java.util.Iterator;
import java.util.LinkedList;

import rentarel.ssi.core.beans.EnumPropertyEditor;

public class SigmaCutoffType {
	/**
	 * This list must be declared before the constants: static fields initialise in source order,
	 * and the constructors add to the list.
	 */
	private static final LinkedList all=new LinkedList();
	static final SigmaCutoffType MIN_SIGMA=new SigmaCutoffType("min sigma"),
			FRACTION_REFLNS=new SigmaCutoffType("fraction of found reflections");
	private final String name;
	static {
		// After this runs, PropertyEditorManager returns the nested editor for SigmaCutoffType.
		PropertyEditorManager.registerEditor(SigmaCutoffType.class, ReflectionSourcePropertyEditor.class);		
	}
	
	public static SigmaCutoffType valueOf(String name) {
		for (Iterator i=all.iterator(); i.hasNext(); ) {
			SigmaCutoffType type=(SigmaCutoffType)i.next();
			if (type.name.equals(name)) {
				return type;
			}
		}
		// An unknown or null name returns null rather than throwing.
		return null;
	}
	
	private SigmaCutoffType(String name) {
		this.name=name;
		all.add(this);
	}
	
	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	public static class ReflectionSourcePropertyEditor extends EnumPropertyEditor {
		@Override
		protected Object[] getValues() {
			// The editor offers exactly the two constants, in this order.
			return new Object[] { MIN_SIGMA, FRACTION_REFLNS };
		}
	}
}

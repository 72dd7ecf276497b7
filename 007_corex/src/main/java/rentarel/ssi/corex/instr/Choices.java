/*
 * Describes the allowed values for a setting in one of two forms: a finite, non-empty list held in
 * a copied array, or, through the Infinite subclass, an unbounded set that only knows a default.
 * Iteration, toArray and contains work only on the finite form and throw IllegalStateException on
 * the infinite one.
 */
package rentarel.ssi.corex.instr;

import java.util.Iterator;

public class Choices {
	
	public static Choices createInfinite(Object defaultChoice) {
		return new Infinite(defaultChoice);
	}
	
	private final Object[] choices;
		
	public Choices(Object choice) {
		assert (choice != null);
		this.choices = new Object[] {choice};
	}

	public Choices(Object[] choices) {
		if (choices.length == 0) {
			throw new IllegalArgumentException("At least one choice must be given.  " + 
			"If there are an infinite number of choices, use Choices.INFINITE");
		}
		// The array is cloned, so later changes to the caller's array do not alter these choices.
		this.choices = choices.clone();
	}
	
	private Choices() {
		this.choices = new Object[0];
	}

	/**
	 * A single choice means the value cannot vary; Infinite overrides this to return false.
	 */
	public boolean isFixed() {
		return choices.length == 1;
	}

	public boolean isInfinite() {
		return false;
	}
	
	public Iterator iterator() {
		if (isInfinite()) throw new IllegalStateException("There are an infinite number of choices.");
		return new PIterator();
	}

	public Object[] toArray() {
		if (isInfinite()) throw new IllegalStateException("There are an infinite number of choices.");
		return choices.clone();
	}
	
	/**
	 * Calls equals on each stored element in order; on an Infinite instance iterator() throws, so
	 * contains throws as well.
	 */
	public boolean contains(Object choice) {
		for (Iterator iter = iterator(); iter.hasNext();) {
			Object element = iter.next();
			
			if (element.equals(choice)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * The first element of the finite list, for example the one value given to Choices(Object).
	 */
	public Object getDefaultChoice() {
		return choices[0];
	}
	
	private class PIterator implements Iterator {
		private int idx = 0;
		
		public boolean hasNext() {
			return idx < choices.length;
		}

		public Object next() {
			Object n = choices[idx];
			idx++;
			return n;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}

	private static class Infinite extends Choices {
		
		private final Object defaultChoice;
		
		public Infinite(Object defaultChoice) {
			super();
			this.defaultChoice = defaultChoice;
		}

		public boolean isInfinite() {
			return true;
		}
		
		public boolean isFixed() {
			return false;
		}
		
		public Object getDefaultChoice() { 
			return defaultChoice;
		}
	}

}

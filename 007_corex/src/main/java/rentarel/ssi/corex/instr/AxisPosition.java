/*
 * Holds one axis reading as either a known BigDecimal position or one of three non-numeric states:
 * unknown, datuming or moving. The String constructor and valueOf both turn text or objects into
 * instances, and equals and hashCode compare known positions by value and the others by state
 * alone.
 */
package rentarel.ssi.corex.instr;

import java.math.BigDecimal;

/**
 * A position of an Axis.
 */
public class AxisPosition {

	public static final State KNOWN     = new State("Known");
	public static final State UNKNOWN   = new State("Unknown");
	public static final State DATUMING  = new State("Datuming");
	public static final State MOVING    = new State("Moving");

	private final BigDecimal position;
	private final State state;

	/**
	 * Creates an AxisPosition with the supplied state.
	 * @param state should be "Unknown", "Datuming" or "Moving".  AxisPosition.KNOWN
	 * is not meant to be used here, as no position is given.
	 */
	public AxisPosition(State state) {
		position = null;
		this.state = state;
	}
	
	public AxisPosition(BigDecimal pos) {
		position = pos;
		state = KNOWN;
	}
	
	public AxisPosition(String str) {
		// These defaults are overwritten only when parsing succeeds; otherwise only the state is
		// replaced, so a state parsed from text keeps position 0, unlike the State constructor,
		// which leaves it null.
		BigDecimal p = new BigDecimal("0");
		State s = UNKNOWN;
		
		try {
			p = new BigDecimal(str);
			s = KNOWN;
		}
		catch (java.lang.NumberFormatException ex) {
			// Matching is case-insensitive, so "moving" and "MOVING" both select MOVING; the text
			// "known" is refused because a known state needs a number.
			if (str.equalsIgnoreCase(UNKNOWN.getName())) {
				s = UNKNOWN;
			} else if (str.equalsIgnoreCase(DATUMING.getName())) {
				s = DATUMING;
			} else if (str.equalsIgnoreCase(MOVING.getName())) {
				s = MOVING;
			} else if (str.equalsIgnoreCase(KNOWN.getName())) {
				throw new IllegalArgumentException("Can't set state to \"known\" without a position");
			} else {
				throw new IllegalArgumentException("Unrecognized state \"" + str + "\"");
			}
		}
		
		position = p;		
		state = s;
	}

	/**
	 * Returns the argument itself if it is already a position, and wraps a bare state constant.
	 * Otherwise it parses o.toString() as a number and returns null instead of throwing when that
	 * fails, so the string "Moving" or the KNOWN constant yields null here.
	 */
	public static AxisPosition valueOf(Object o) {
		if (o instanceof AxisPosition) {
			return (AxisPosition) o;
		}
		else if (o == UNKNOWN) {
			return new AxisPosition(UNKNOWN);
		}
		else if (o == DATUMING) {
			return new AxisPosition(DATUMING);
		}
		else if (o == MOVING) {
			return new AxisPosition(MOVING);
		}
		else {
			try {
				BigDecimal p = new BigDecimal(o.toString());
				return new AxisPosition(p);
			}
			catch (java.lang.NumberFormatException ex) {
				return null;
			}
		}
	}

	public boolean isKnown() {
		return state == KNOWN;
	}
	
	public boolean isUnknown() {
		return state == UNKNOWN; 
	}
	
	public boolean isDatuming() {
		return state == DATUMING;
	}
	
	public boolean isMoving() {
		return state == MOVING;
	}
	
	/**
	 * Only known positions carry a usable number, so callers must check isKnown first.
	 */
	public BigDecimal getPosition() {
		if (!isKnown()) {
			throw new IllegalStateException("Not in a known state");
		}
		return position;
	}
	
	public String toString() {
		if (isKnown()) return position.toString();
		else  				   return state.toString();
	}

    public boolean equals(Object o) {
        if (!(o instanceof AxisPosition)) return false;
        AxisPosition pos = (AxisPosition) o;
        // An unknown, datuming or moving position equals any other position with the same state,
        // whatever number it stores.
        if (!this.isKnown()) return state == pos.state;
        else if (!pos.isKnown()) return false;
        // BigDecimal.equals counts scale, so 1.0 and 1.00 are different positions.
        return position.equals(pos.position);
    }

    public int hashCode() {
    	int hc = 17;
    	// positions created from a bare state have no numeric position
    	hc = 37 * hc + (this.position == null ? 0 : this.position.hashCode());
    	hc = 37 * hc + this.state.name.hashCode();
    	return hc;
    }
    
	private static class State {
		private State(String name) { 
			this.name = name;
		}		
		public String toString() { return name; }
		public String getName() { return name; }
		private final String name;
	}
}

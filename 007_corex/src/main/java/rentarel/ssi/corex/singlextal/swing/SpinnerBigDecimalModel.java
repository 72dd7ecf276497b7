/*
 * A Swing spinner model that keeps its value, step and bounds as BigDecimal and Comparable in its
 * own fields, overriding the getters of SpinnerNumberModel to return them. getNextValue and
 * getPreviousValue both go through incrValue, which adds or subtracts one step and returns null
 * when the result would leave the bounds. The setters fire a change event only when the stored
 * value really changes.
 */
package rentarel.ssi.corex.singlextal.swing;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.swing.SpinnerNumberModel;

/**
 * A spinner model backed by <code>BigDecimal</code> values.
 */ 
public class SpinnerBigDecimalModel extends SpinnerNumberModel implements Serializable {
    private BigDecimal stepSize;
	private BigDecimal value;
    private Comparable minimum;
	private Comparable maximum;
    /**
     * These multiply the step size: -1 subtracts one step and 1 adds one.
     */
    private static final BigDecimal PREV = new BigDecimal(-1);
    private static final BigDecimal NEXT = new BigDecimal(1);

    /**
     * Constructs a BigDecimal spinner model
     */ 
	public SpinnerBigDecimalModel() {
		this(new BigDecimal(0), null, null, new BigDecimal(1));
	}

    /**
     * Constructs a BigDecimal spinner model
     */ 
	public SpinnerBigDecimalModel(BigDecimal value, BigDecimal stepSize) {
		this(value, null, null, stepSize);
	}

    /**
     * Constructs a BigDecimal spinner model
     */ 
	public SpinnerBigDecimalModel(BigDecimal value, Comparable minimum, Comparable maximum, BigDecimal stepSize) {
		
		if ((value == null) || (stepSize == null)) {
			throw new IllegalArgumentException("value and stepSize must be non-null");
		}
		// Bounds are compared as minimum.compareTo(value), so a bound must accept a BigDecimal
		// argument; a null bound leaves that side open.
		if (((minimum != null) && (minimum.compareTo(value) > 0)) || ((maximum != null) && (maximum.compareTo(value) < 0))) {
			throw new IllegalArgumentException("(minimum <= value <= maximum) is false");
		}
		
		this.value = value;
		this.minimum = minimum;
		this.maximum = maximum;
		this.stepSize = stepSize;
	}

	public void setMinimum(Comparable minimum) {
		
		// Fires only on a real change, so setting an equal bound, or null over null, fires
		// nothing.
		if ((minimum == null) ? (this.minimum != null) : !minimum.equals(this.minimum)) {
			this.minimum = minimum;
			fireStateChanged();
		}
	}

	public Comparable getMinimum() {
		return minimum;
	}

	public void setMaximum(Comparable maximum) {
		
		if ((maximum == null) ? (this.maximum != null) : !maximum.equals(this.maximum)) {
			this.maximum = maximum;
			fireStateChanged();
		}
	}

	public Comparable getMaximum() {
		return maximum;
	}

	public void setStepSize(BigDecimal stepSize) {
		
		if (stepSize == null) {
			throw new IllegalArgumentException("null stepSize");
		}
		if (!stepSize.equals(this.stepSize)) {
			this.stepSize = stepSize;
			fireStateChanged();
		}
	}

	public Number getStepSize() {
		return stepSize;
	}

	private Number incrValue(BigDecimal dir) {
		
		// Example: value 2.5, step 0.5, maximum 2.8 gives 3.0 for next, which exceeds the maximum,
		// so null is returned.
		BigDecimal bigD = value.add(stepSize.multiply(dir));
		if ((maximum != null) && (maximum.compareTo(bigD) < 0)) {
			return null;
		}
		else {
			if ((minimum != null) && (minimum.compareTo(bigD) > 0)) {
				return null;
			}
		}
		return bigD;
	}

	public Object getNextValue() {
		return incrValue(NEXT);
	}

	public Object getPreviousValue() {
		return incrValue(PREV);
	}

	public BigDecimal getBigDecimal() {
		return value;
	}

	public Object getValue() {
		return value;
	}

	public Number getNumber() {
		return value;
	}

	public void setValue(Object value) {
	
		// Other types are parsed from toString, so an Integer 3 becomes BigDecimal 3; unparsable
		// text turns into null and is rejected.
		if ((value != null) && !(value instanceof BigDecimal)) {
			try {
				value = new BigDecimal(value.toString());
			}
			catch (NumberFormatException e) {
				value = null;
			}
		}
		if (value == null) {
			throw new IllegalArgumentException("illegal value");
		}
		else if (!value.equals(this.value)) {
			this.value = (BigDecimal) value;
			fireStateChanged();
		}
	}
}

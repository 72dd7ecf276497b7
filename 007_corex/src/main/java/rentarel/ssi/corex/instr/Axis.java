package rentarel.ssi.corex.instr;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.SimpleBeanInfo;
import java.math.BigDecimal;
import java.util.HashMap;

import rentarel.ssi.core.util.Units;

/**
 * The axes of a goniometer.
 */
public class Axis {

	/**
	 * Type of the axis.
	 */
	public static final Type ROT = Type.ROT;
	public static final Type TRANS = Type.TRANS;

	private final String name;
	private final Type type;
	private final Units units;
	private final Validator positionValidator;

	
	/**
	 * Constructs an open-ended axis - it's valid min and maxes are
	 * determined via default mechanisms.
	 */
	public Axis(String name, Type type, Units units) {
		// The default validator accepts every value and offers infinitely many choices with 0 as
		// the default, so an axis built this way is never fixed.
		this (name, type, units, new DefaultPositionValidator());
	}

	/**
	 * Constructs an axis with valid min and max positions.
	 * @param name this is the name of the axis.
	 * @param type this is the type of the axis.
	 * @param units these are the units that the axis normally reports.
	 * @param min this is the minimum acceptable position for the axis.
	 * @param max this is the maximum acceptable position for the axis.
	 */
	public Axis(String name, Type type, Units units, BigDecimal min, BigDecimal max) {
		// Throws IllegalArgumentException when min is greater than max. When min equals max the
		// axis has a single choice and isFixed() returns true.
		this (name, type, units, new MinMaxPositionValidator(min, max));
	}

	/**
	 * Constructs an axis whose positions are checked by the given validator. 
	 * @param name this is the name of the axis.
	 * @param type this is the type of the axis.
	 * @param units these are the units that the axis normally reports.
	 * @param positionValidator checks to see if an axis position is valid.
	 */
	public Axis(String name, Type type, Units units, Validator positionValidator) {
		super();
		assert (name != null);
		assert (type != null) : "Axis " + name + " has a null type";
		assert (units != null);
		assert (positionValidator != null);
		
		this.name = name;
		this.type = type;
		this.units = units;
		this.positionValidator = positionValidator;
	}

	public String toString() {
		return getName();
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}
	
	public Units getUnits() {
		return units;
	}

	public Validator getPositionValidator() {
		return positionValidator;
	}

	public boolean isFixed() {
		// The axis is fixed only when its validator reports exactly one choice. No reference
		// object is passed here, so validators must accept a null ref.
		return getPositionValidator().getValidChoices(null).isFixed();
	}

	/**
	 * The validator is left out of the comparison, so two axes that differ only in their limits
	 * are equal. hashCode uses name and type, which equal axes always share.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Axis)) return false;
		Axis other = (Axis) o;
		return name.equals(other.name) && 
				type.equals(other.type) && 
				units.equals(other.units);				
	}
	
	public int hashCode() {
		int hc = 17;
		hc = hc * 37 + name.hashCode();
		hc = hc * 37 + type.hashCode();
		return hc;
	}
	
	public static class Type {
		/**
		 * Must be declared before ROT and TRANS, because their constructors register themselves in
		 * this map during static initialisation.
		 */
		private static final HashMap ALL = new HashMap();
		private static final Type ROT   = new Type("Rot", Units.DEGREES);
		private static final Type TRANS = new Type("Trans", Units.MM);
        
		/**
		 * Returns null for an unregistered name. If two types are built with the same name, the
		 * later one replaces the earlier one here.
		 */
		public static Type valueOf(String s) {
			return (Type) ALL.get(s);
		}

		/**
		 * Each new instance registers itself under its name. equals and hashCode use identity, so
		 * valueOf is the only way to get the same instance back from a name.
		 */
		protected Type(String name, Units defaultUnits) {
			ALL.put(name, this);
			this.name = name;
			this.defaultUnits = defaultUnits;
		}

		public final String getName() { return name; }
			
		public final Units getDefaultUnits() { return defaultUnits; }
		
		private final String name;
		private final Units defaultUnits;
	
		public final String toString() { return name; }
		public final boolean equals(Object other) { return super.equals(other); }
		public final int hashCode() { return super.hashCode(); }			
	}
	
    public static class TypeBeanInfo extends SimpleBeanInfo {

        public BeanDescriptor getBeanDescriptor() {
            BeanDescriptor d = new BeanDescriptor(Type.class);
            d.setValue("persistenceDelegate", new DefaultPersistenceDelegate() { // $codepro.audit.disable unnecessaryDefault
                    protected boolean mutatesTo(Object oldInstance, Object newInstance) {
                        // Types compare by identity, so only the very same instance counts as
                        // already written.
                        return oldInstance == newInstance;
                    }
                    protected Expression instantiate(Object oldInstance, Encoder out) {
                        Type type = (Type) oldInstance;
                        // Decoding rebuilds the type through valueOf(name), which yields the
                        // registered instance instead of a new, unequal copy.
                        return new Expression(oldInstance, Type.class, "valueOf", new Object[] { type.getName() });
                    }
                });
            return d;
        }
        
    }

	public static class DefaultPositionValidator implements Validator {
		private final Choices choices = Choices.createInfinite(new BigDecimal(0));
		
		public String getValid(Object value, Object ref) {
			return null;
		}

		public Choices getValidChoices(Object ref) {
			return choices;
		}
		
		public boolean equals(Object o) {
			return o instanceof DefaultPositionValidator;
		}
	}
	
	public static class MinMaxPositionValidator implements Validator {
		private final BigDecimal min;
		private final BigDecimal max;
		private final Choices choices;

		/**
		 * 
		 * @param min must be no greater than max, otherwise IllegalArgumentException is thrown
		 * @param max
		 */
		public MinMaxPositionValidator(BigDecimal min, BigDecimal max) {
			if (min.compareTo(max) > 0) {
				throw new IllegalArgumentException("min must be less than or equal to max: "
						+ "min=" + min + " max=" + max);
			}
			this.min = min;
			this.max = max;
			
			// BigDecimal.equals also compares scale, so min 1.0 with max 1.00 gives infinite
			// choices rather than one fixed choice.
			if (this.min.equals(this.max)) {
				this.choices = new Choices(new AxisPosition(this.min));
			} else {
				this.choices = Choices.createInfinite(this.min); 
			}
		}
		
		/**
		 * Returns null when the value is acceptable, otherwise a reason. A value that is not an
		 * AxisPosition is parsed from its text, and the parse error message becomes the reason.
		 * Positions that carry only a state, such as Moving, skip the range check. Bounds are
		 * inclusive: with min -10 and max 10, 10 passes and 10.5 fails.
		 */
		public String getValid(Object value, Object ref) {
			String why = null;
			AxisPosition pos = null;
			if (value instanceof AxisPosition) {
				pos = (AxisPosition) value;
			} else {
				try {					
					pos = new AxisPosition(value.toString());
				} catch (Exception e) {
					why = e.getMessage();
				}
			}
			if (pos != null && pos.isKnown()) {
				if (pos.getPosition().compareTo(min) < 0 || pos.getPosition().compareTo(max) > 0) {
					why = value.toString() + " is not between " + min + " and " + max;
				}
			}
			return why;
		}

		public Choices getValidChoices(Object ref) {
			return choices; 
		}

		public boolean equals(Object o) {
			if (!(o instanceof MinMaxPositionValidator)) return false;
			MinMaxPositionValidator other = (MinMaxPositionValidator) o;
			return min.equals(other.min) && max.equals(other.max);
		}

		public int hashCode() {
			int hc = 17;
			// Only the integer part feeds the hash. For example, min 2.75 contributes 200, the
			// same as 2.0. Equal bounds still hash alike.
			hc = 37 * hc + 100 * min.intValue();
			hc = 37 * hc + 100 * max.intValue();
			return hc;
		}
		
		public String toString() {
			return "[min=" + min + " max=" + max + "]";
		}

		public BigDecimal getMax() {
			return max;
		}

		public BigDecimal getMin() {
			return min;
		}
	}
	
	public static class MinMaxPositionValidatorBeanInfo extends SimpleBeanInfo {

        public BeanDescriptor getBeanDescriptor() {
            BeanDescriptor d = new BeanDescriptor(MinMaxPositionValidator.class);
            // These names must match getMin/getMax and the constructor's argument order, because
            // decoding calls the two-argument constructor.
            d.setValue("persistenceDelegate", new DefaultPersistenceDelegate(new String[] { "min", "max" }) {
                public void writeObject(Object oldInstance, Encoder out) {
                	// This setting stays on the encoder, so every BigDecimal it writes afterwards
                	// uses Integer's delegate, not only these bounds.
                	out.setPersistenceDelegate(BigDecimal.class, out.getPersistenceDelegate(Integer.class));
                	super.writeObject(oldInstance, out);
                }
            });
            return d;
        }
        
    }
}

/*
 * Converts physical quantities between units of length, angle, time and energy. Each unit is a
 * shared constant that registers itself in a common list, and valueOf searches that list by name,
 * display text or alias. Inside one concrete family, conversion scales by the ratio of the two
 * units' factors relative to the family's base unit: meters, radians, seconds or joules. Lengths
 * convert to angles and back using a wavelength hint, and lengths convert to and from energies
 * through hc. Any other pair throws IllegalArgumentException unless source and target are the same
 * instance.
 */
package rentarel.ssi.core.util;

public abstract class Units {
    private static final double eV_J = 1.602176462e-19;
    private static final double C = 2.99792458E08;
    private static final double H = 6.62606876e-34;
    /**
     * Equals H times C in joule-meters; Joules.convert divides it by an energy in joules to get a
     * wavelength in meters.
     */
    private static final double HC = 1.9864454404374119e-25;
    private static final double HC_ea = (12398.4186); // hc in eV*angstroms

    /**
     * Declared before the unit constants so that it already exists when their constructors add
     * themselves during static initialization.
     */
    private static final java.util.LinkedList ALL_UNITS = new java.util.LinkedList();
    private final String name;
    private final String displayText;
    private final String[] aliases;

    // convert anything to meters, then from meters to the result
    public static Units METERS = new Meters();
    /**
     * Each factor is the size of one unit in the family's base unit, here meters per unit.
     */
    public static Units KM = new Meters("kilometers", "km", (1000));
    public static Units CM = new Meters("centimeters", "cm", (0.01));
    public static Units MM = new Meters("millimeters", "mm", (0.001));
    public static Units MICRONS = new Meters("microns", "\u03BC", 1e-06);
    public static Units NM = new Meters("nanometers", "nm", 1e-09);
    /**
     * These aliases give valueOf more names to match, and matching ignores case, so "a" also
     * resolves to angstroms.
     */
    public static Units ANGSTROMS = new Meters("angstroms", "\u00C5", new String[] { "ang", "A" }, 1e-10);

    // convert anything to radians, then from radians to the result
    public static Units RADIANS = new Radians();
    /**
     * Factor pi/180 converts degrees to radians, so 180 degrees becomes pi radians.
     */
    public static Units DEGREES = new Radians("degrees","deg",new String[]{"\u02da"}, Math.PI/180.0);

    public static Units SECONDS = new Seconds();
    public static Units MILLISECONDS = new Seconds("milliseconds","ms",0.001);
    public static Units MINUTES = new Seconds("minutes","min",60);

    public static Units JOULES = new Joules();
    public static Units eV = new Joules("electron volt","eV",eV_J);
    /**
     * Factor is 1000 times the joules-per-electron-volt value held in eV_J.
     */
    public static Units keV = new Joules("kiloelectron volt","keV",1.602176462e-16);

    /**
     * keV.convert(8.04, ANGSTROMS) computes HC / (8.04 * 1.602176462e-16) = about 1.5421e-10 m,
     * which prints as about 1.5421 angstroms.
     */
    public static void main(String[] args) {
        System.out.println(Units.keV.convert(8.04, Units.ANGSTROMS));

        double d = 1.541838;
        System.out.println(d);
        System.out.println(ANGSTROMS.convert(d, keV));

    }
    private Units(String name, String displayText) {
        this(name, displayText, new String[0]);
    }
    private Units(String name, String displayText, String[] aliases) {
        this.name = name;
        this.displayText = displayText;
        // Registration happens in the order the constants are created, and that order decides
        // which unit valueOf returns first when two units share a spelling.
        synchronized (ALL_UNITS) {
            ALL_UNITS.add(this);
        }
        // Keeps a private copy so later changes to the caller's array cannot change which strings
        // match.
        this.aliases = new String[aliases.length];
        System.arraycopy(aliases, 0, this.aliases, 0, aliases.length);
    }
    public String getName() {
        return name;
    }
    public String toString() {
        return displayText;
    }

    /**
     * Returns null when no unit matches.
     */
    public static Units valueOf(String value) {
        synchronized (ALL_UNITS) {
            Units result = null;
            for (java.util.Iterator itr = ALL_UNITS.iterator(); itr.hasNext(); ) {
                Units u = (Units)itr.next();
                if (u.isRepresentation(value)) {
                    result = u;
                    break;
                }
            }
            return result;
        }
    }

    private boolean isRepresentation(String _text) {
        if (_text.equalsIgnoreCase(getName())) { return true; }
        if (_text.equalsIgnoreCase(toString())) { return true; }
        for (int i=0; i<aliases.length; i++) {
            if (_text.equalsIgnoreCase(aliases[i])) { return true; }
        }
        return false;
    }
    /**
     * Fallback for pairs that no subclass handles: it only allows converting a unit to itself.
     */
    public double convert(double value, Units to, Object param) {
        if (to == this) {
            return value;
        }
        throw new IllegalArgumentException("Cannot convert from " + getName() + " to " + to.getName());
    }
    public double convert(double value, Units to) {
        return convert(value, to, null);
    }

    private static abstract class Base extends Units {
        private final double factor;
        private final Class base;
        public Base(String name, String display) {
            this(name, display, new String[0]);
        }
        public Base(String name, String display, String[] aliases) {
            this(name, display, aliases, 1.0);
        }
        public Base(String name, String display, double factor) {
            this(name, display, new String[0], factor);
        }
        public Base(String name, String display, String[] aliases, double factor) {
            super(name, display, aliases);
            this.factor = factor;
            // The runtime class marks the family, so only units built from the same concrete class
            // convert by simple scaling.
            base = this.getClass();
        }
        public double convert(final double value, final Units to, final Object param) {
            if (to instanceof Base && ((Base)to).base == base) {
                // For example, 5 km to cm gives 5 * 1000 / 0.01 = 500000.
                return value * factor / ((Base)to).factor;
            }
            return super.convert(value, to, param);
        }
    }
    private static class Meters extends Base implements Length {
        public Meters() {
            super("meters", "meters");
        }
        public Meters(String name, String display, double factor) {
            this(name, display, new String[0], factor);
        }
        public Meters(String name, String display, String[] aliases, double factor) {
            super(name, display, aliases, factor);
        }

        public double toRadians(final double angstroms, final double wavelength) {
            // Bragg's law solved for twice the angle, 2θ = 2·asin(λ / 2d); if the wavelength is
            // more than twice the spacing, the asin argument exceeds 1 and the result is NaN.
            return 2.0 * Math.asin(wavelength / (2.0 * angstroms));
        }

        public double convert(final double value, final Units to, final Object param) {
            if (to instanceof Angle) {
                // The hint is required here because an angle can only be derived from a length
                // with a known wavelength in angstroms.
                if (!(param instanceof Number)) {
                    throw new IllegalArgumentException("Cannot convert from " + this.getName() + " + to " + to.getName() + ": The hint must be a number representing the wavelength in angstroms");
                }
                final double wavelength = ((Number)param).doubleValue();
                final double angstroms = convert(value, ANGSTROMS);
                final double radians = toRadians(angstroms, wavelength);
                return RADIANS.convert(radians, to, null);
            } else if (to instanceof Energy) {
                // Applies E(eV) = 12398.4186 / λ(Å), then scales the result from eV to the
                // requested energy unit.
                final double ev = HC_ea / convert(value, ANGSTROMS);
                return eV.convert(ev, to);
            }
            return super.convert(value, to, param);
        }
    }
    public static interface Length {
        double toRadians(double angstroms, double wavelength);
    }
    private static class Radians extends Base implements Angle {
        public Radians() {
            super("radians", "rad");
        }
        public Radians(String name, String display, String[] aliases, double factor) {
            super(name, display, aliases, factor);
        }

// wavelength in angstroms
        public double toAngstroms(double angle, double wavelength) {
            // Inverse of Meters.toRadians: d = λ / (2·sin(2θ/2)), with the angle first converted
            // to radians so degrees also work.
            return wavelength / (2.0 * Math.sin(angle / 2.0));
        }

        public double convert(double value, Units to, Object param) {
            if (to instanceof Length) {
                if (!(param instanceof Number)) {
                    throw new IllegalArgumentException("Cannot convert from " + this.getName() + " + to " + to.getName() + ": The hint must be a number representing the wavelength in angstroms");
                }
                final double wavelength = ((Number)param).doubleValue();
                final double angstroms = toAngstroms(convert(value, RADIANS), wavelength);
                return ANGSTROMS.convert(angstroms, to, null);
            }
            return super.convert(value, to, param);
        }
    }
    public static interface Angle {
        double toAngstroms(double angle, double wavelength);
    }
    /**
     * Marker interface with no methods; time units convert only among themselves.
     */
    public static interface Time {
        
    }
    private static class Seconds extends Base implements Time {
        public Seconds() {
            super("seconds", "sec");
        }
        public Seconds(String name, String display, double factor) {
            super(name, display, factor);
        }
    }
    public static interface Energy {}
    private static class Joules extends Base implements Energy {
        public Joules() {
            super("joules", "J");
        }
        public Joules(String name, String display, double factor) {
            super(name, display, factor);
        }

        public double convert(double energy, Units to, Object param) {
            if (to instanceof Length) {
                // λ = hc / E after the energy is scaled to joules; the param hint is not used on
                // this path.
                final double wavelength = HC/convert(energy, JOULES);
                return METERS.convert(wavelength, to);
            }
            return super.convert(energy, to, param);
        }
    }

    public static class UnitsBeanInfo
        extends java.beans.SimpleBeanInfo {
        public java.beans.BeanDescriptor getBeanDescriptor() {
            final java.beans.BeanDescriptor bd = new java.beans.BeanDescriptor(Units.class);
            bd.setValue("persistenceDelegate", new java.beans.DefaultPersistenceDelegate() {
                protected boolean mutatesTo(final Object oldInst, final Object newInst) {
                    // Identity is enough because each unit is a single shared constant.
                    return (Units)oldInst == (Units)newInst;
                }

                protected java.beans.Expression instantiate(final Object oldInst,
                                                   final java.beans.Encoder out) {
                    final Units u = (Units)oldInst;
                    // Writes the unit as Units.valueOf(name), and decoding gets back this instance
                    // only if valueOf's search matches it first.
                    final java.beans.Expression expr = new java.beans.Expression(oldInst, Units.class, "valueOf", new Object[] {
                        u.getName()
                    });
                    return expr;
                }
            });
            return bd;

        }
    }
    /**
     * The JavaBeans Introspector looks for a BeanInfo named after the bean class plus "BeanInfo",
     * which for a nested class such as Units$Meters is exactly these nested names.
     */
    public static class MetersBeanInfo extends UnitsBeanInfo {}
    public static class RadiansBeanInfo extends UnitsBeanInfo {}
    public static class SecondsBeanInfo extends UnitsBeanInfo {}
    public static class JoulesBeanInfo extends UnitsBeanInfo {}
}

package rentarel.ssi.dtrek.integrate;

/**
 * An ice ring excluded by dtintegrate: a resolution range from min to max, in Angstroms. Immutable;
 * IceRingBeanInfo persists it through the "min" and "max" properties.
 */
public class IceRing {
    private final double min;
    private final double max;

    public IceRing(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}

package rentarel.ssi.core.util;

/**
 * Interface that models conditional behavior.  Objects that implement
 * this interface are aware of conditional logic used in various classes.
 */
public interface Conditional
{
    /**
     * Returns true if this object holds as true.
     */
    public boolean evaluate();
}

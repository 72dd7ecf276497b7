/*
 * Keeps six lattice parameters in a private array that is cloned on construction and on export, so
 * derive returns a changed copy and leaves this cell as it was.
 */
package rentarel.ssi.corex.crystal;

/**
 * Immutable class representing a unit cell.
 */
public class UnitCell {
    /**
     * These indices select from both the cell array and names: 0 to 2 are edge lengths, 3 to 5 are
     * angles.
     */
    public static final int A = 0;
    public static final int B = 1;
    public static final int C = 2;
    public static final int ALPHA = 3;
    public static final int BETA = 4;
    public static final int GAMMA = 5;

    private static final String[] names = {
        "a", "b", "c", "\u03B1", "\u03B2", "\u03B3"
    };
    public static String getName(int i) { return names[i]; }

    private final double [] cell; // defined as: a, b, c, alpha, beta, gamma

    public UnitCell() { this(new double[] { 0,0,0,90,90,90 }); }

    public UnitCell(final double[] c) {
        // Cloning keeps later edits to the caller's array from reaching this cell.
        cell = c.clone();
    }

    /**
     * For example, derive(GAMMA, 120) copies the cell and then sets only index 5; p outside 0 to 5
     * throws ArrayIndexOutOfBoundsException.
     */
    public UnitCell derive(final int p, final double v) {
        UnitCell ret = new UnitCell(cell);
        ret.cell[p] = v;
        return ret;
    }

    public double[] toArray() {
    return cell.clone();
    }

    public double get(int i) { return cell[i]; } // faster than clone/array
    public double getA() { return cell[0]; }
    public double getB() { return cell[1]; }
    public double getC() { return cell[2]; }
    public double getAlpha() { return cell[3]; }
    public double getBeta() { return cell[4]; }
    public double getGamma() { return cell[5]; }
}

/*
 * Holds three rotation angles, indexed 0 to 2. The class keeps its own copy of the angle array and
 * gives out only copies. derive returns a new object with one angle changed and leaves this one as
 * it was.
 */
package rentarel.ssi.jdtrektools;

public class Orientation {
	public static final String PROPERTY_NAME = "Orientation";
	public static final int ROT1 = 0;
	public static final int ROT2 = 1;
	public static final int ROT3 = 2;

	private static final String[] names = { "Rot 1", "Rot 2", "Rot 3" };
	/**
	 * The index must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getName(int index) { return names[index]; }

	private final double[] angles;

	public Orientation() {
		this(new double[] { 0., 0., 0. });
	}

	public Orientation(double[] angles) {
		this.angles = angles.clone();
	}

	/**
	 * For example, angles {10, 20, 30} with derive(1, 5) give a new object with {10, 5, 30}, while
	 * this object still holds {10, 20, 30}.
	 */
	public Orientation derive(int index, double val) {
		Orientation newOrient = new Orientation(angles);
		newOrient.angles[index] = val;
		return newOrient;
	}

	public double[] toArray() { return angles.clone(); }

	public double get(int i) { return angles[i]; }
	public double getRot1() { return angles[0]; }
	public double getRot2() { return angles[1]; }
	public double getRot3() { return angles[2]; }
}

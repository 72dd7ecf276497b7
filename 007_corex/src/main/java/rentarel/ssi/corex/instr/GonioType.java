/*
 * Fixed set of goniometer kinds, Crystal and Detector; the private constructor keeps these two the
 * only instances, so they can be compared with ==.
 */
package rentarel.ssi.corex.instr;

public class GonioType {

  public static final GonioType CRYSTAL = new GonioType("Crystal");
  public static final GonioType DETECTOR = new GonioType("Detector");

  /**
   * Case-sensitive match on the name; any other string gives null.
   */
  public static final GonioType valueOf(String name) {
    if (name.equals(CRYSTAL.getName()))
      return CRYSTAL;
    else if (name.equals(DETECTOR.getName()))
      return DETECTOR;
    else
      return null;
  }

  private final String name;

	private GonioType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return  name;
	}
}

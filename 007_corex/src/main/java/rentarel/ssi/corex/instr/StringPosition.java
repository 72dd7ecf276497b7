package rentarel.ssi.corex.instr;

/**
 * A position as typed by the user, not yet parsed. Models turn it into an AxisPosition through
 * its string form.
 */
public class StringPosition {

	private final String position;

	public StringPosition(String position) {
		this.position = position;
	}

	public String toString() {
		return position;
	}
}

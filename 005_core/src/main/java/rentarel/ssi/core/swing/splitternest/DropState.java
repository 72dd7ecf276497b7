/*
 * Defines fixed drop positions: add, or left, top, right and bottom. One static current state is
 * shared by all code, which sets it while dragging and reads it on drop.
 */
package rentarel.ssi.core.swing.splitternest;

/**
 * utility class for representing the drop state.
 */
public class DropState {

	public final static DropState ADD = new DropState("Add", -1);

	public final static DropState LEFT = new DropState("Left", 1);

	public final static DropState TOP = new DropState("Top", 0);

	public final static DropState RIGHT = new DropState("Right", 1);

	public final static DropState BOTTOM = new DropState("Bottom", 0);

	/**
	 * Static, so one value is shared across all nests. Starts as ADD.
	 */
	private static DropState current = ADD;

	public static DropState getCurrent() {
		return current;
	}

	private static void setCurrent(DropState state) {
		current = state;
	}

	private final String name;
	private final int orientation;

	public DropState(String name, int orientation) {
		this.name = name;
		this.orientation = orientation;
	}

	public String toString() {
		return name;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * LEFT and TOP count as the leading side. All other states, ADD included, count as right.
	 */
	public boolean isLeft() {
		return this == LEFT || this == TOP;
	}

	public boolean isRight() {
		return !isLeft();
	}

	public void setAsCurrent() {
		setCurrent(this);
	}

	public boolean isCurrent() {
		return current == this;
	}
}

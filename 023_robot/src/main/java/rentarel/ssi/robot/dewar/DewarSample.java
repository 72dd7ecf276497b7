package rentarel.ssi.robot.dewar;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

/**
 * One place in the dewar and the sample it holds. The owner is the thread that has checked the
 * sample out; it is local and is not part of the string form.
 */
public class DewarSample {

	private static final String POSITION_KEY = "Position";
	private static final String EMPTY_KEY = "Empty";
	private static final String MOUNT_POINT_KEY = "MountPoint";
	private static final String NAME_KEY = "Name";
	private static final String BARCODE_KEY = "Barcode";

	private Position position;
	private Thread owner;
	private boolean empty;
	private int mountPoint;
	private String name = "";
	private String barcode = "";

	public DewarSample() {
	}

	public DewarSample(DewarSample sample) {
		this.position = sample.position;
		this.owner = sample.owner;
		this.empty = sample.empty;
		this.mountPoint = sample.mountPoint;
		this.name = sample.name;
		this.barcode = sample.barcode;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public Thread getOwner() {
		return owner;
	}

	public void setOwner(Thread owner) {
		this.owner = owner;
	}

	public boolean isEmpty() {
		return empty;
	}

	/**
	 * The mount point holding the sample, or 0 or less while it is in the dewar.
	 */
	public int getMountPoint() {
		return mountPoint;
	}

	public String getName() {
		return name;
	}

	public String getBarcode() {
		return barcode;
	}

	/**
	 * A braced Tcl list, so that it stays one element inside a list of samples, for example
	 * "{Position = 3_7 Empty = OFF MountPoint = 0 Name = {} Barcode = {}}".
	 */
	public String toString() {
		TclParams params = new TclParams();
		params.putObject(POSITION_KEY, position);
		params.putBoolean(EMPTY_KEY, empty);
		params.putInt(MOUNT_POINT_KEY, mountPoint);
		params.putString(NAME_KEY, name);
		params.putString(BARCODE_KEY, barcode);
		return "{" + params + "}";
	}

	/**
	 * Reads the form that toString writes, with or without its outer braces.
	 */
	public static DewarSample fromString(String string) throws TclParseException {
		String s = string.trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);
		}
		TclParams params = new TclParams(s);
		DewarSample sample = new DewarSample();
		String position = params.getString(POSITION_KEY);
		try {
			sample.position = position.length() == 0 ? null : Position.valueOf(position);
		} catch (IllegalArgumentException e) {
			throw new TclParseException("Bad position " + position);
		}
		sample.empty = params.getBoolean(EMPTY_KEY);
		sample.mountPoint = params.getInt(MOUNT_POINT_KEY);
		sample.name = params.getString(NAME_KEY);
		sample.barcode = params.getString(BARCODE_KEY);
		return sample;
	}

}

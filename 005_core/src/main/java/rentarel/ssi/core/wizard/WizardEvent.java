package rentarel.ssi.core.wizard;

import java.util.EventObject;

/**
 * Tells that a wizard was finished or cancelled.
 */
public class WizardEvent extends EventObject {
	public static final int EVENT_FINISHED = 1;
	public static final int EVENT_CANCELLED = 2;

	private final int type;

	public WizardEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	/**
	 * @return EVENT_FINISHED or EVENT_CANCELLED
	 */
	public int getType() {
		return type;
	}
}

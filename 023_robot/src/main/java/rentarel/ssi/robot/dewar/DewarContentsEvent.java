/*
 * Carries the proxy as source and the changed sample index; an index outside the sample range
 * makes DewarTableModel reload everything.
 */
package rentarel.ssi.robot.dewar;

import java.util.EventObject;

public class DewarContentsEvent extends EventObject {

	private final int index;
	
	public DewarContentsEvent(DewarProxy dewar, int index) {
		super(dewar);
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
}

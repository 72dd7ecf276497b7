package rentarel.ssi.instrument.swing;

import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * Version of ButtonGroup that indicates which button in a group is selected.
 *
 */
public class InstanceButtonGroup extends ButtonGroup {

	public InstanceButtonGroup() {
		super();
	}
	
	/**
	 * Returns the button that is selected, or null if no button is 
	 * selected. If more than one button is selected, the first one
	 * in the group is returned.
	 * 
	 * @return the button that is selected, or null if no button is selected
	 */
	public AbstractButton getSelectedButton () {
		AbstractButton ab = null;
		// buttons is ButtonGroup's list in insertion order; the loop stops at the first selected
		// one.
		for (Iterator i=buttons.iterator(); i.hasNext() && (ab == null);) {
			AbstractButton bb = (AbstractButton) i.next();
			if (bb.isSelected()) // has a button in this group been selected.
				ab = bb;
		}
		return ab;
	}
}

/*
 * Event naming the component whose close is requested; only this package can construct it.
 */
package rentarel.ssi.core.swing.splitternest;

import java.awt.Component;
import java.util.EventObject;

public class CloseEvent extends EventObject {

	private final Component component;

	CloseEvent(Object source, Component component) {
		super(source);
		this.component = component;
	}

	public Component getComponent() {
		return component;
	}

}

package rentarel.ssi.core.swing.splitternest;

import java.awt.Component;

import rentarel.ssi.core.swing.JSplitterNest;

/**
 *
 * Data to pass in a transfer between JTitledView & 
 * drop location JSplitterNest - contains Component to be 
 * moved & pointer to its source JSplitterNest.
 *
*/
public class TransferData
{
	/**
	 * Both values are stored as given, with no null check.
	 */
	private final Component comp;
	private final JSplitterNest parent;

	/**
	 * Nothing is copied, so the receiver gets the very same component and nest.
	 */
	public TransferData (Component comp, JSplitterNest parent)
	{
		this.comp = comp;
		this.parent = parent;
	}

	public Component getComponent ()
	{
		return comp;
	}

	public JSplitterNest getComponentParent ()
	{
		return parent;
	}
}

/*
 * Abstract event whose package-constructed subclasses implement lock, returning a Component, and
 * release.
 */
package rentarel.ssi.core.swing.splitternest;

import java.awt.Component;
import java.util.EventObject;

public abstract class MaximizeEvent extends EventObject
{
	MaximizeEvent (Object s)
	{
		super (s);
	}

	public abstract Component lock ();

	public abstract void release ();
}

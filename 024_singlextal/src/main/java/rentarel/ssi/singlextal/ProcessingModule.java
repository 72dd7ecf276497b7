/*
 * Abstract module base that only passes its name to the parent constructor.
 */
package rentarel.ssi.singlextal;

import rentarel.ssi.core.Module;

public abstract class ProcessingModule extends Module
{
	public ProcessingModule( String name ) { super( name ); }
}

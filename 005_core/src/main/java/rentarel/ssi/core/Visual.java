package rentarel.ssi.core;

/**
 * A Module that implements Visual allows itself to have a 
 * <code>Visualize</code> step in the 
 * <code>Module.Creation --> Consumer --> Execute --> Visualize --> Module.Dispose</code> process.
 */
public interface Visual {

	/** 
	 * View a Visual Representation of a document. This method is called by the
	 * ssi.client framework.
	 * 
	 * @param visualization the Visualization object being given.
	 */
	
	public void visualize(Visualization visualization);
	
}

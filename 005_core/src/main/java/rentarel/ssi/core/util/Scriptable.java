package rentarel.ssi.core.util;

/**
 * This class is meant to be implemented by any Component that is able to return a Script
 * representation of itself.
 */
public interface Scriptable {
	/**
	 * @return a version of the script which could be used to 
	 * reconstruct this object (or just the current UI) to a previous state
	 */
	public String getScript();
}

package rentarel.ssi.core.util;

import java.awt.Window;

/**
 * Fallback accessor. Every utility reports itself unsupported unless a subclass overrides it.
 */
class PlatformAccessor {
	PlatformAccessor() {}
	
	/** 
	 * Default implementation of setAlwaysOnTop().  Sub-classes may override this.
	 *
	 */
	public void setAlwaysOnTop(Window window, boolean b) throws UnsupportedPlatformUtilityException {
		throw new UnsupportedPlatformUtilityException("setAlwaysOnTop");
	}
}

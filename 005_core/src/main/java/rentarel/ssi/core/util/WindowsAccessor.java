package rentarel.ssi.core.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

/**
 * Windows implementation of PlatformAccessor, backed by native methods in the WindowsAccessor
 * library. Each instance loads the library when it is constructed.
 */
class WindowsAccessor extends PlatformAccessor
{
	//-------------------------------------------------------------------------
	// native methods
	//-------------------------------------------------------------------------

	private static native int getHwnd(String windowTitle);
	private static native void setWindowAlwaysOnTop(int hwnd, boolean ontop); 
		
	//-------------------------------------------------------------------------
	// constructors
	//-------------------------------------------------------------------------

	/**
	 * Construct a windows accessor.
	 * 
	 * @throws UnsatisfiedLinkError if unable to load WindowsAccessor.dll
	 */
	public WindowsAccessor() throws UnsatisfiedLinkError 
	{
		try {
			// On Windows this resolves to WindowsAccessor.dll. A failure is logged and then
			// rethrown, so construction fails.
			System.loadLibrary("WindowsAccessor");
		}
		catch(UnsatisfiedLinkError e) {
			System.err.println("Unable to find WindowsAccessor.dll");
			throw e;
		}
	}

	//====> PlatformAccessor

	/**
	 * Called to make the given window always on top.  The window is
	 * looked up by its title.
	 * 
	 * @param window window to change
	 * @param onTop  always on top flag
	 * @throws UnsupportedPlatformUtilityException
	 */
	public void setAlwaysOnTop(Window window, boolean onTop) 
		throws UnsupportedPlatformUtilityException
	{
		String title = null;

		// Only Frame and Dialog expose getTitle. Any other Window type is rejected.
		if(window instanceof Frame)
			title = ((Frame)window).getTitle();
		else if (window instanceof Dialog)
			title = ((Dialog)window).getTitle();
		else throw new IllegalArgumentException(
			"Window must be either a Frame or Dialog instance");
		
		// The native handle is found by title, so the window's title must already be set.
		setWindowAlwaysOnTop(getHwnd(title), onTop);
	}
}

package rentarel.ssi.core.util;

import java.awt.Window;

/**
 * This class provides a repository of Windows specific utilities.  You can
 * call these methods on any platform, but they are likely to fail if you
 * are not on Windows (and the Windows DLL is not able to be dynamically linked).
 */
public class PlatformUtilities {
	private static final PlatformAccessor platform;

	static {
		PlatformAccessor platformAccessor = null;
		try {
			// The platform is detected by os.name containing "Windows". Building the Windows
			// accessor can fail with UnsatisfiedLinkError when its native library cannot be
			// linked.
			if (System.getProperty("os.name").indexOf("Windows") != -1)
				platformAccessor = new WindowsAccessor();
		} catch (UnsatisfiedLinkError e) {
			//Falls back to the default platform accessor below
		} finally {
			// Because this runs in finally, the final field is always assigned exactly once. An
			// error other than UnsatisfiedLinkError still propagates afterwards.
			if (platformAccessor == null) {
				//Not on Windows or the Windows DLL could not be linked.  Use the
				//default platform accessor and warn the user once.
				System.out.println("PlatformUtilities have been disabled on this OS");
				platformAccessor = new PlatformAccessor();
			}
			
			platform = platformAccessor;
		}
	}
	
	private PlatformUtilities() {}
	
	/**
	 * Keeps the Window on top, delegating to the platform specific accessor.
	 * @param b whether this component should be always on top
	 */
	public static void setWindowAlwaysOnTop(final Window window, final boolean b) throws UnsupportedPlatformUtilityException {
		// On the fallback accessor this always throws UnsupportedPlatformUtilityException.
		platform.setAlwaysOnTop(window, b);
	}
	
}

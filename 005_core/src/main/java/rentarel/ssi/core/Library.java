/*
 * Describes one library by file name and a native flag, and load brings it in. A relative name is
 * resolved against the given directory. A native library then goes to System.load, and anything
 * else is handed to the JarClassLoader as a jar.
 */
package rentarel.ssi.core;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.JarClassLoader;

public class Library {
	private final String filename;
	private final boolean isNative;
	
	public Library(String filename, boolean isNative) {
		this.filename = filename;
		this.isNative = isNative;
	}
	
	public String toString() {
		return filename;
	}
	
	/**
	 * Load the library, resolving a relative file name against the given directory.
	 */
	public void load(File dir, JarClassLoader jcl) throws IOException {
		File file = new File(filename);
		if (!file.isAbsolute())
			file = new File(dir, filename);
				
		// Native load failures are logged as warnings and not rethrown, so the caller continues
		// without that library.
		if (isNative) {
			try {
				System.load(file.getAbsolutePath());
				Logger.getLogger(getClass()).info("Loaded native library " + filename);
			}
			catch (SecurityException e0) {
				Logger.getLogger(getClass()).warn("Unable to load native library " + 
						filename + ": " + e0.getMessage());
			}
			catch (UnsatisfiedLinkError e0) {
				Logger.getLogger(getClass()).warn("Unable to load native library " + 
						filename + ": " + e0.getMessage());
			}
		}
		else {
			jcl.importJar(file.getAbsolutePath());
		}
	}
}

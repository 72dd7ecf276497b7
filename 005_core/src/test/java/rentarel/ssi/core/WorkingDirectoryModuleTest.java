/*
 * Stores the canonical temp directory as the user directory through one WorkingDirectoryModule and
 * checks that a new instance reads it back. It then checks that -wd data resolves against that
 * directory. The preferences node is removed in finally.
 */
package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.Test;

/**
 * The working directory: -wd resolves against the user directory, which is kept between runs.
 */
public class WorkingDirectoryModuleTest {

	@Test
	public void userDirectoryIsKeptAndWorkingDirectoryResolvesAgainstIt() throws Exception {
		File userDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		// A separate instance stores the value, so the next instance can only find it through what
		// was kept in preferences.
		new WorkingDirectoryModule().setUserDirectory(userDir);
		try {
			WorkingDirectoryModule module = new WorkingDirectoryModule();
			assertEquals(userDir, module.getUserDirectory());
			ModuleManager moduleManager = new ModuleManager();
			moduleManager.setCommandLine(new String[] { "-wd", "data" });
			moduleManager.load(module);
			assertEquals(new File(userDir, "data"), module.getWorkingDirectory());
		} finally {
			Preferences.userNodeForPackage(WorkingDirectoryModule.class).node("WorkingDirectoryModule").removeNode();
		}
	}
}

/*
 * Checks how Application.create picks a definition. With no options it falls back to the
 * definition file named in the .default file. With -modules and -appname it builds a definition
 * from the command line. Each test gives create a ModuleManager that carries only a command line.
 */
package rentarel.ssi.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

/**
 * The launcher's definitions and default, and the -modules/-appname command line.
 */
public class ApplicationTest {

	/**
	 * Builds a ModuleManager whose command line is args; an empty array stands for a start with no
	 * options.
	 */
	private static ModuleManager managerWith(String[] args) {
		ModuleManager moduleManager = new ModuleManager();
		moduleManager.setCommandLine(args);
		return moduleManager;
	}

	@Test
	public void definitionSetAsDefaultIsUsedByTheNextStart() throws IOException {
		File file = Application.getFileForApplicationName("core-test.xml");
		File defaultFile = Application.getFileForApplicationName(".default");
		try {
			Application written = new Application("Core Test", null,
					new String[] { "rentarel.ssi.core.TaskModule", "rentarel.ssi.core.TclThreadModule" }, new HashMap(), null);
			written.setFile(file);
			written.writeToDisk();
			FileWriter out = new FileWriter(defaultFile);
			// The .default file holds only the definition's file name, the same name passed to
			// getFileForApplicationName for the written definition.
			out.write("core-test.xml\n");
			out.close();

			// With no options, create is expected to follow .default to core-test.xml and load
			// that definition's name and modules.
			Application started = Application.create(managerWith(new String[0]));
			assertEquals("Core Test", started.getName());
			assertArrayEquals(written.getModules(), started.getModules());
		} finally {
			// Deleting both files even when an assertion fails keeps a leftover default from being
			// picked up by later starts.
			file.delete();
			defaultFile.delete();
		}
	}

	@Test
	public void modulesNeedAnApplicationName() throws IOException {
		Application application = Application.create(managerWith(new String[] { "-modules", "a.A,b.B", "-appname", "X" }));
		assertEquals("X", application.getName());
		assertArrayEquals(new String[] { "a.A", "b.B" }, application.getModules());
		try {
			// Without -appname, create must throw an IOException with exactly this message instead
			// of building an unnamed application.
			Application.create(managerWith(new String[] { "-modules", "a.A" }));
			fail("-modules without -appname was accepted");
		} catch (IOException expected) {
			assertEquals("-appname must be used with -modules", expected.getMessage());
		}
	}

	@Test
	public void anEmptyArgumentIsAParameter() throws IOException {
		// An empty string after -appname is taken as its value, not as a missing parameter, so the
		// name comes out empty.
		Application application = Application.create(managerWith(new String[] { "-modules", "a.A", "-appname", "" }));
		assertEquals("", application.getName());
		assertArrayEquals(new String[] { "a.A" }, application.getModules());
	}
}

/*
 * Captures standard output while SystemProperties.main runs and checks for one known property line
 * and for the UI defaults heading.
 */
package rentarel.ssi.core.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * SystemProperties prints the system properties, then the UI defaults.
 */
public class SystemPropertiesTest {

	@Test
	public void printsTheProperties() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Auto-flush pushes each line into the buffer as it is printed, before standard output is
		// restored and the buffer is read.
		System.setOut(new PrintStream(out, true));
		try {
			SystemProperties.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String text = out.toString();
		// The line separator belongs to the expected text, so the property must be printed as
		// "name = value" on a line of its own.
		assertTrue(text.contains("java.version = " + System.getProperty("java.version") + System.lineSeparator()));
		assertTrue(text.contains("*** UI Manager Defaults ***"));
	}
}

/*
 * Runs Tclsh as a child Java process on the test's own classpath, writes a script to its standard
 * input, and closes it. One test reads everything the process prints and looks for results and an
 * error message. The other ends the input in the middle of a proc body and requires the process to
 * exit by itself.
 */
package rentarel.ssi.core.tcl;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Tclsh, run as a program: Tcl read from standard input, results and errors printed.
 */
public class TclshTest {

	@Test(timeout = 20000)
	public void printsResultsAndErrors() throws Exception {
		Process tclsh = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Tclsh.class.getName()).redirectErrorStream(true).start();
		OutputStream in = tclsh.getOutputStream();
		in.write("proc twice {x} {\nexpr {$x * 2}\n}\ntwice 21\nlsort {c a b}\nnosuchcommand\n".getBytes());
		// Closing standard input is what signals the end of the script to Tclsh.
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream printed = tclsh.getInputStream();
		// The output is read to end of stream before waitFor, so a full output pipe cannot keep
		// the child blocked while the test waits for it.
		for (int c = printed.read(); c != -1; c = printed.read()) out.write(c);
		tclsh.waitFor();
		String text = out.toString();
		// Each result follows a "% " prompt, so twice 21 prints "% 42".
		assertTrue(text, text.contains("% 42\n"));
		assertTrue(text, text.contains("% a b c\n"));
		assertTrue(text, text.contains("invalid command name \"nosuchcommand\""));
	}

	@Test(timeout = 20000)
	public void exitsWhenInputEndsInsideACommand() throws Exception {
		Process tclsh = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Tclsh.class.getName()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		OutputStream in = tclsh.getOutputStream();
		// The input ends while the brace of the proc body is still open, so the command is never
		// complete.
		in.write("set x 1\nproc twice {x} {\n".getBytes());
		in.close();
		try {
			assertTrue("tclsh still running after its input ended", tclsh.waitFor(15, TimeUnit.SECONDS));
		} finally {
			// Kills the child whether or not the wait succeeded, so a hanging Tclsh does not
			// outlive the test.
			tclsh.destroyForcibly();
		}
	}
}

/*
 * Runs Tcl scripts on a TclThread and checks what every thread provides. eval queues a
 * TclEvalEvent, waits for it, and fails unless the completion code is OK. The second test loads
 * TclThread in a fresh class loader, so its instance registry starts empty, and compares the
 * instance named "default" with the default instance.
 */
package rentarel.ssi.core.tcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Logger;

import org.junit.Test;

import tcl.lang.Interp;
import tcl.lang.ReflectObject;

/**
 * Tools > Evaluate TCL Script: scripts run on Jacl in a TclThread that has the core procs and the
 * Status command.
 */
public class TclThreadTest {

	/**
	 * Returns the result of the last command in the script; the script is also the assertion
	 * message, so a failure shows which script failed.
	 */
	private static String eval(TclThread thread, String script) {
		TclEvalEvent event = new TclEvalEvent(thread, null, script);
		thread.queueEventAndWait(event);
		assertEquals(script, TclThreadEvent.OK, event.getCompletionCode());
		return event.getResultString();
	}

	@Test
	public void coreProcsAndStatusAreInEveryThread() throws Exception {
		TclThread.getDefaultInstance();
		TclThread thread = TclThread.getInstance("TclThreadTest");
		// lremove drops every occurrence of b, so {a b c b} becomes "a c".
		assertEquals("a c", eval(thread, "lremove {a b c b} b"));
		// istrue gives 1 for yes and for the nonzero number 2, and 0 both for off and for the
		// unrecognised word maybe.
		assertEquals("1 1 0 0", eval(thread, "list [istrue yes] [istrue 2] [istrue off] [istrue maybe]"));
		File script = File.createTempFile("script", ".tcl");
		try {
			FileWriter out = new FileWriter(script);
			out.write("set x 21\nexpr {$x * 2}\n");
			out.close();
			// loadscript returns the result of the file's last command, here 21 * 2 = 42.
			assertEquals("42", eval(thread, "loadscript {" + script.getPath() + "}"));
		} finally {
			script.delete();
		}
		// info commands returns the name only when a Status command is defined in this
		// interpreter.
		assertEquals("Status", eval(thread, "info commands Status"));
	}

	@Test
	public void namedDefaultIsTheDefaultInstance() throws Exception {
		// A class loader of its own gives a TclThread with no instance yet, whatever ran before.
		Class[] jars = { TclThread.class, Interp.class, ReflectObject.class, Logger.class };
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			// Each class's code source location points to the jar or directory that holds it, so
			// the new loader can see the same code.
			urls[i] = jars[i].getProtectionDomain().getCodeSource().getLocation();
		}
		// With the platform loader as parent, the test's own TclThread class is not reachable, so
		// the class loads afresh and its static state is empty.
		URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		Class threads = loader.loadClass(TclThread.class.getName());
		// Reflection is needed because the freshly loaded class is a different Class from the
		// TclThread the test was compiled against.
		Object named = threads.getMethod("getInstance", String.class).invoke(null, "default");
		assertSame(named, threads.getMethod("getDefaultInstance").invoke(null));
	}
}

/*
 * Drives the New Sample action through its real dialogs. The action starts on the event thread
 * with invokeLater, so the test thread stays free to find the dialogs it opens. The test answers
 * No to the first New Sample question and checks that OK in the JNewSample form is enabled only
 * while the root field is not empty. It then confirms a root under the temporary folder and waits
 * until the singleton sample directory has switched to it, before checking sample.xml, the
 * subdirectories and the name.
 */
package rentarel.ssi.singlextal.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.singlextal.sample.swing.JNewSample;

/**
 * File › New › "New Sample…" as a user runs it (needs a display).
 */
public class NewSampleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The main window, which the program hands to the sample actions. */
	private final JFrame frame = GraphicsEnvironment.isHeadless() ? null : new JFrame("Try");

	@Before
	public void needsDisplay() {
		// Assume skips the test instead of failing it when no display is present.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void closeWindow() {
		if (frame != null) {
			frame.dispose();
		}
	}

	@Test
	public void newSampleMakesTheDirectoriesAndRefusesAnEmptyRoot() throws Exception {
		final SampleDirectory singleton = RegisteredSampleDirectories.instance().getSingleton();
		// invokeLater is used instead of invokeAndWait because the action waits in dialogs that
		// this thread must go on to answer.
		SwingUtilities.invokeLater(() -> SampleUtilities.newSample(singleton, frame));

		// no browsing for existing images
		Dialog ask = TestSamples.waitForDialog("New Sample", null);
		final AbstractButton no = TestSamples.button(ask, "No");
		// Clicks go through onEdt, so Swing is touched only on the event thread and each click has
		// finished before the next lookup.
		TestSamples.onEdt(() -> no.doClick());

		Dialog input = TestSamples.waitForDialog("New Sample", JNewSample.class);
		JNewSample form = (JNewSample) TestSamples.find(input, JNewSample.class);
		final JTextField root = (JTextField) TestSamples.find(form, JTextField.class);
		final AbstractButton ok = TestSamples.button(input, "OK");

		TestSamples.onEdt(() -> root.setText(""));
		assertFalse("OK is refused while the root directory is empty", ok.isEnabled());

		final File dir = new File(tmp.getRoot(), "Crystal1");
		TestSamples.onEdt(() -> root.setText(dir.getPath()));
		assertTrue(ok.isEnabled());
		// The image directory defaults to images below the root just typed.
		assertEquals(new File(dir, "images"), form.getImageDirectory());
		// The OK click runs asynchronously because writing and opening the sample follow it;
		// waitForSample polls until the singleton has switched.
		SwingUtilities.invokeLater(() -> ok.doClick());

		TestSamples.waitForSample(singleton, dir);
		assertTrue(new File(dir, "sample.xml").isFile());
		assertTrue(new File(dir, "images").isDirectory());
		assertTrue(new File(dir, "processing").isDirectory());
		assertEquals("Crystal1", singleton.getSample().getName());
	}
}

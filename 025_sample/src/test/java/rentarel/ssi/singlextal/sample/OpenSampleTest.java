/*
 * Drives Open Sample and program exit against the singleton SampleDirectory, using real dialogs.
 * Actions that open dialogs run through invokeLater or on a separate thread, while the test thread
 * polls for each dialog by its title through TestSamples and clicks its buttons on the event
 * thread. The first test checks that the chooser starts at the current sample, refuses a directory
 * without sample.xml and stores the chosen path under the preference key default. The other tests
 * check that the exit hooks ask about a modified sample, and that Cancel or a failed save keeps
 * the program from closing.
 */
package rentarel.ssi.singlextal.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.core.ExitHookContext;
import rentarel.ssi.core.ExitHookManager;

/**
 * File › Open › "Open Sample…" and closing the program, as a user runs them (needs a display).
 */
public class OpenSampleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The main window, which the program hands to the sample actions. */
	private final JFrame frame = GraphicsEnvironment.isHeadless() ? null : new JFrame("Try");

	@Before
	public void needsDisplay() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void closeWindow() {
		if (frame != null) {
			frame.dispose();
		}
	}

	@Test
	public void openSampleStartsAtTheCurrentSampleAndRemembersTheChoice() throws Exception {
		final File first = tmp.newFolder("First");
		final File second = tmp.newFolder("Second");
		TestSamples.create(first);
		TestSamples.create(second);
		final SampleDirectory singleton = RegisteredSampleDirectories.instance().getSingleton();
		singleton.setSampleDirectory(first);

		SwingUtilities.invokeLater(() -> SampleUtilities.openSample(singleton, frame));
		Dialog open = TestSamples.waitForDialog("Open", JFileChooser.class);
		final JFileChooser chooser = (JFileChooser) TestSamples.find(open, JFileChooser.class);
		// Both sides are made canonical because the temporary folder path and the chooser's
		// selection may spell the same directory differently.
		assertEquals(first.getCanonicalFile(), chooser.getSelectedFile().getCanonicalFile());

		// a directory without sample.xml is refused and the chooser stays open
		SwingUtilities.invokeLater(() -> {
			// The temporary root holds only the sample folders and has no sample.xml of its own,
			// so approving it brings up the refusal message.
			chooser.setSelectedFile(tmp.getRoot());
			chooser.approveSelection();
		});
		Dialog refused = TestSamples.waitForDialog("Message", null);
		final AbstractButton ok = TestSamples.button(refused, "OK");
		TestSamples.onEdt(() -> ok.doClick());
		// The refusal leaves the chooser showing, so the same chooser is reused for the second
		// choice.
		assertTrue(open.isShowing());

		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(second);
			chooser.approveSelection();
		});
		TestSamples.waitForSample(singleton, second);
		// The choice is kept under the key default in the user preferences node for the package of
		// RegisteredSampleDirectories.
		assertEquals(second.getCanonicalPath(),
				Preferences.userNodeForPackage(RegisteredSampleDirectories.class).get("default", ""));
	}

	@Test
	public void closingAsksToSaveAChangedSample() throws Exception {
		File dir = tmp.newFolder("Changed");
		TestSamples.create(dir);
		SampleDirectory singleton = RegisteredSampleDirectories.instance().getSingleton();
		singleton.setSampleDirectory(dir);
		final Sample sample = singleton.getSample();
		// Before any change, the hooks return true without asking anything, which is why this call
		// can run directly on the test thread.
		assertTrue(ExitHookManager.INSTANCE.runSwingHooks(new ExitHookContext(frame, "Try")));

		sample.setNotes("mounted on a loop");
		// Each exitAnswering call runs the hooks anew; Cancel gives false and leaves the notes
		// unsaved, so the next exit asks again.
		assertFalse("Cancel keeps the program open", exitAnswering("Cancel"));
		assertTrue(exitAnswering("Save"));
		assertFalse(sample.isModified());
		// Save must both clear the modified flag and put the notes into sample.xml on disk.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "sample.xml").toPath()))
				.contains("mounted on a loop"));
	}

	@Test
	public void aFailedSaveKeepsTheProgramOpen() throws Exception {
		File dir = tmp.newFolder("Unwritable");
		TestSamples.create(dir);
		SampleDirectory singleton = RegisteredSampleDirectories.instance().getSingleton();
		singleton.setSampleDirectory(dir);
		singleton.getSample().setNotes("mounted on a loop");
		File xml = new File(dir, "sample.xml");
		// Replacing sample.xml with a directory of the same name makes the write fail, which leads
		// to the Write Failure dialog.
		assertTrue(xml.delete() && xml.mkdir());

		final boolean[] result = new boolean[1];
		// The hooks run off the test thread because they wait in dialogs that the test must
		// answer.
		Thread exit = new Thread(() -> result[0] = ExitHookManager.INSTANCE.runSwingHooks(new ExitHookContext(frame, "Try")));
		exit.start();
		final AbstractButton save = TestSamples.button(TestSamples.waitForDialog("Sample", null), "Save");
		TestSamples.onEdt(() -> save.doClick());
		final AbstractButton ok = TestSamples.button(TestSamples.waitForDialog("Write Failure", null), "OK");
		TestSamples.onEdt(() -> ok.doClick());
		exit.join(10000);
		// After the failure is acknowledged, the hooks report false and the program stays open.
		assertFalse(result[0]);
		// The question is asked again because the sample is still modified, and Don't save lets
		// the exit go through.
		assertTrue(exitAnswering("Don't save"));
	}

	/** Closes the program as the main window does and answers the save question. */
	private boolean exitAnswering(String answer) throws Exception {
		final boolean[] result = new boolean[1];
		// The result is read only after the join; if the thread is still blocked after ten
		// seconds, the default false is returned.
		Thread exit = new Thread(() -> result[0] = ExitHookManager.INSTANCE.runSwingHooks(new ExitHookContext(frame, "Try")));
		exit.start();
		final AbstractButton button = TestSamples.button(TestSamples.waitForDialog("Sample", null), answer);
		TestSamples.onEdt(() -> button.doClick());
		exit.join(10000);
		return result[0];
	}
}

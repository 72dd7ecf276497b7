/*
 * Checks how SampleDirectory loads a sample from disk and how its editor and the shared registry
 * react. Each test writes sample.xml with TestSamples.create and opens it through a new
 * SampleDirectory or one taken from RegisteredSampleDirectories. The tests then check the resolved
 * directories after a move, the refusal of a directory without sample.xml, the editor's error
 * state and the close button. The last test checks the child lookup of
 * JDirectoryChooserTree.FileNode.
 */
package rentarel.ssi.singlextal.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.core.swing.JValidatingPanel;

/**
 * Reading sample.xml back: where the directories resolve and what is refused.
 */
public class SampleDirectoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aMovedSampleResolvesItsDirectoriesAtItsNewPlace() throws Exception {
		File old = tmp.newFolder("Old");
		TestSamples.create(old);
		// The path is canonical, so the expected images and processing paths are spelled the same
		// way as those resolved under the moved directory.
		File moved = new File(tmp.getRoot(), "Moved").getCanonicalFile();
		assertEquals(true, old.renameTo(moved));

		SampleDirectory sd = new SampleDirectory();
		sd.setSampleDirectory(moved);
		Sample sample = sd.getSample();
		// The name comes from the stored sample, not from the new directory name Moved.
		assertEquals("Old", sample.getName());
		assertEquals(new File(moved, "images"), sample.getCurrentImageDirectory().getAbsoluteDirectory());
		assertEquals(new File(moved, "processing"), sample.getCurrentProcessingDirectory().getAbsoluteDirectory());
		// Loading from a new place does not by itself mark the sample modified.
		assertEquals(false, sample.isModified());
	}

	@Test
	public void aDirectoryWithoutSampleXmlIsRefusedAndTheSampleKept() throws Exception {
		File dir = tmp.newFolder("Kept");
		TestSamples.create(dir);
		SampleDirectory sd = new SampleDirectory();
		sd.setSampleDirectory(dir);
		Sample kept = sd.getSample();
		try {
			sd.setSampleDirectory(tmp.newFolder("Empty"));
			fail("a directory without sample.xml was opened");
		} catch (IOException expected) {
		}
		// A failed open leaves the previous Sample in place, the very same instance.
		assertSame(kept, sd.getSample());
	}

	@Test
	public void theDirectoryEditorReportsOnlyAMissingSample() throws Exception {
		File dir = tmp.newFolder("Loaded");
		TestSamples.create(dir);
		SampleDirectory sd = new SampleDirectory();
		SampleDirectoryEditor empty = new SampleDirectoryEditor(sd);
		// With no sample loaded, the editor's panel reports an error; once a sample is set, a new
		// editor reports none.
		assertEquals(true, ((JValidatingPanel) empty.getCustomEditor()).getWarningSupport().hasErrors());

		sd.setSampleDirectory(dir);
		SampleDirectoryEditor loaded = new SampleDirectoryEditor(sd);
		assertEquals(false, ((JValidatingPanel) loaded.getCustomEditor()).getWarningSupport().hasErrors());
	}

	@Test
	public void theCloseButtonClosesTheSampleEverywhereAndForgetsIt() throws Exception {
		File dir = tmp.newFolder("Closed");
		TestSamples.create(dir);
		SampleDirectory sd = RegisteredSampleDirectories.instance().get("default");
		// The entries default and jdtprocess share their sample, so setting one shows up in the
		// other.
		SampleDirectory other = RegisteredSampleDirectories.instance().get("jdtprocess");
		sd.setSampleDirectory(dir);
		// getSampleDirectory is expected to return the canonical form, hence the comparison with
		// dir.getCanonicalFile().
		assertEquals(dir.getCanonicalFile(), other.getSampleDirectory());

		AbstractButton close = (AbstractButton) new SampleDirectoryEditor(sd).createCloseButton();
		close.doClick();
		assertNull(sd.getSample());
		assertNull(other.getSample());
		// Closing also clears the path remembered under the key default.
		assertEquals("", Preferences.userNodeForPackage(RegisteredSampleDirectories.class).get("default", ""));
		// With no sample left, the close button is disabled.
		assertEquals(false, close.isEnabled());
		// A second closeSample on an already closed sample is expected not to throw.
		sd.closeSample();
	}

	@Test
	public void theDirectoryTreeFindsEachSubdirectoryOfAnUnsortedListingOnce() throws Exception {
		final File[] listing = { tmp.newFolder("c"), tmp.newFolder("a"), tmp.newFolder("b") };
		// The File subclass overrides listFiles to return c, a, b in that unsorted order, so the
		// node's lookup must find each child whatever the order of the listing.
		JDirectoryChooserTree.FileNode node = new JDirectoryChooserTree.FileNode(new File(tmp.getRoot().getPath()) {
			public File[] listFiles() {
				return listing;
			}
		}, null);
		for (int i = 0; i < listing.length; i++) {
			assertEquals(listing[i], node.getChild(listing[i]).getFile());
		}
		// There are exactly three children, so each subdirectory appears once.
		assertEquals(3, node.getChildCount());
	}
}

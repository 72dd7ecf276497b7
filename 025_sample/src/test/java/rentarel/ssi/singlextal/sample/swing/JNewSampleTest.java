/*
 * Checks the JNewSample form on its own, without a dialog or the event thread. The tests fill the
 * root, image and processing fields by their order in the form, then read the derived directories
 * through the getters and the state through getWarningSupport. A default root gets the next free
 * number, and a new root refills the image and processing fields unless images were browsed. An
 * empty root is an error, while a root equal to the image directory is only a warning.
 */
package rentarel.ssi.singlextal.sample.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.singlextal.sample.TestSamples;

/**
 * The rules of the New Sample form.
 */
public class JNewSampleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theDefaultRootIsANewNumberedDirectory() throws Exception {
		File base = new File(tmp.getRoot(), "Crystal");
		// Crystal01 already exists, so from the base name Crystal the form must pick Crystal02.
		new File(tmp.getRoot(), "Crystal01").mkdir();
		JNewSample form = new JNewSample(base, null);
		assertEquals(new File(tmp.getRoot(), "Crystal02"), form.getSampleDirectory());
		assertEquals(new File(form.getSampleDirectory(), "images"), form.getImageDirectory());
		assertEquals(new File(form.getSampleDirectory(), "processing"), form.getProcessingDirectory());
	}

	@Test
	public void aNewRootCarriesItsOwnDirectoriesButNotBrowsedImages() throws Exception {
		File images = tmp.newFolder("collected");
		// The second argument is a browsed image directory; changing the root must leave it in
		// place while the processing directory follows the root.
		JNewSample form = new JNewSample(new File(tmp.getRoot(), "S1"), images);
		File root = new File(tmp.getRoot(), "S2");
		((JTextField) TestSamples.find(form, JTextField.class)).setText(root.getPath());
		assertEquals(root, form.getSampleDirectory());
		assertEquals(images, form.getImageDirectory());
		assertEquals(new File(root, "processing"), form.getProcessingDirectory());
	}

	@Test
	public void emptyAndClashingEntriesAreReported() throws Exception {
		JNewSample form = new JNewSample(new File(tmp.getRoot(), "S1"), null);
		JTextField[] fields = fields(form);
		// fields[0] is the root field, because the helper returns the fields in component order.
		fields[0].setText("");
		assertTrue(form.getWarningSupport().hasErrors());

		fields[0].setText(new File(tmp.getRoot(), "S1").getPath());
		// The same path for the sample and the image directory is allowed but comes back as the
		// first warning.
		fields[1].setText(fields[0].getText());
		assertFalse(form.getWarningSupport().hasErrors());
		assertEquals("Sample and image directories are the same", form.getWarningSupport().getWarnings()[0].getMessage());
	}

	@Test
	public void aNewRootClearsTheEmptyErrorsOfTheDirectoriesItFills() throws Exception {
		JNewSample form = new JNewSample(new File(tmp.getRoot(), "S1"), null);
		JTextField[] fields = fields(form);
		// Emptying both subdirectory fields creates errors that the new root must clear by filling
		// those fields again.
		fields[1].setText("");
		fields[2].setText("");
		fields[0].setText(new File(tmp.getRoot(), "S2").getPath());
		// The image field is refilled with images under the new root, S2/images.
		assertEquals(new File(tmp.getRoot(), "S2/images").getPath(), fields[1].getText());
		assertFalse(form.getWarningSupport().hasErrors());
	}

	/** The root, image and processing fields, in that order. */
	private static JTextField[] fields(JNewSample form) {
		// Only direct children of the form are searched, in the order they were added.
		java.util.List list = new java.util.ArrayList();
		for (int i = 0; i < form.getComponentCount(); i++) {
			if (form.getComponent(i) instanceof JTextField) {
				list.add(form.getComponent(i));
			}
		}
		return (JTextField[]) list.toArray(new JTextField[list.size()]);
	}
}

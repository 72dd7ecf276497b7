/*
 * Builds a JSampleView for a sample that has a three-image scan and a header in its processing
 * directory, opens the sample through the singleton, and walks the view's labels and JTree model.
 * The tree is addressed by child index. Under the root, index 0 is Images and index 1 is
 * Processing, and each processing directory lists header files first and the log second. The
 * second test deletes the processing directory after the view is built and expects the first three
 * groups below it to be empty.
 */
package rentarel.ssi.singlextal.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.singlextal.sample.swing.JSampleView;

/**
 * The sample view: summary tab and details tree.
 */
public class SampleViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void viewShowsTheOpenSampleInSummaryAndDetails() throws Exception {
		File dir = tmp.newFolder("Lysozyme");
		// The scan is written before create, whose mkdirs then find the images directory already
		// present.
		TestSamples.writeScan(new File(dir, "images"));
		TestSamples.create(dir);
		// The header carries a cell and space group 96, which the header node must show by name;
		// the final 0 writes no image bytes after the padded text.
		TestSamples.writeHeader(new File(dir, "processing/dtrefine.head"), new String[] {
			"DIM=2", "SIZE1=0", "SIZE2=0", "TYPE=mad", "BYTE_ORDER=little_endian", "Data_type=unsigned short int",
			"CRYSTAL_UNIT_CELL=78.9 78.9 37.1 90 90 90", "CRYSTAL_SPACEGROUP=96", "CRYSTAL_ORIENT_ANGLES=0 0 0" }, 0);
		new File(dir, "processing/dtrefine.log").createNewFile();

		PrefProfile.setApplicationName("Try");
		JSampleView view = new JSampleView();
		// The view exists before the sample is opened, so it must take up the change from the
		// singleton.
		RegisteredSampleDirectories.instance().getSingleton().setSampleDirectory(dir);

		assertNotNull("summary shows the name", label(view, "Lysozyme"));
		TreeModel tree = ((JTree) TestSamples.find(view, JTree.class)).getModel();
		Object root = tree.getRoot();
		assertEquals("Lysozyme", root.toString());

		Object images = tree.getChild(root, 0);
		assertEquals("Images", images.toString());
		Object imageSet = tree.getChild(images, 0);
		Object scan = tree.getChild(imageSet, 0);
		// The three files are gathered under one node whose label replaces the frame digits with ?
		// and gives the range 1 - 3.
		assertEquals("xtal_????.img [1 - 3]", scan.toString());
		assertEquals(3, tree.getChildCount(scan));
		// Child 1 is the second frame, so the frames are listed in order.
		assertEquals("xtal_0002.img", tree.getChild(scan, 1).toString());

		Object processing = tree.getChild(root, 1);
		Object procDir = tree.getChild(processing, 0);
		Object headers = tree.getChild(procDir, 0);
		assertEquals("Header files", headers.toString());
		// The second group of the processing directory lists the log file.
		assertEquals("dtrefine.log", tree.getChild(tree.getChild(procDir, 1), 0).toString());
		JComponent header = ((DataNode) tree.getChild(headers, 0)).getComponent();
		assertNotNull("the header node shows the space group", label(header, "Name: P43212"));
		assertNotNull("and opens the header editor", TestSamples.button(header, "Edit header..."));
	}

	@Test
	public void aProcessingDirectoryRemovedWhileShownListsNoFiles() throws Exception {
		File dir = tmp.newFolder("Removed");
		TestSamples.create(dir);
		PrefProfile.setApplicationName("Try");
		JSampleView view = new JSampleView();
		RegisteredSampleDirectories.instance().getSingleton().setSampleDirectory(dir);
		TreeModel tree = ((JTree) TestSamples.find(view, JTree.class)).getModel();
		Object procDir = tree.getChild(tree.getChild(tree.getRoot(), 1), 0);

		assertTrue(new File(dir, "processing").delete());
		// A deleted directory gives empty child lists instead of failing.
		assertEquals(0, tree.getChildCount(tree.getChild(procDir, 0)));
		assertEquals(0, tree.getChildCount(tree.getChild(procDir, 1)));
		assertEquals(0, tree.getChildCount(tree.getChild(procDir, 2)));
	}

	/** A label below the component whose text holds the text. */
	private static JLabel label(java.awt.Container c, String text) {
		// The search is depth first; String.valueOf turns a null label text into the string null,
		// so contains does not throw.
		java.awt.Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof JLabel && String.valueOf(((JLabel) children[i]).getText()).contains(text)) {
				return (JLabel) children[i];
			}
			if (children[i] instanceof java.awt.Container) {
				JLabel found = label((java.awt.Container) children[i], text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Validating panel for choosing an image directory for a sample, with a read-only list of the
 * images in the current choice. A JDirectoryChooser does the choosing over a JSampleChooserTree
 * built on a MutableFile holder that this panel updates in place. Each chooser change records an
 * error when nothing is selected, otherwise it reloads the list. setSampleDirectory swaps the
 * chooser's virtual directory to the new sample and preselects its "images" subdirectory.
 */
package rentarel.ssi.singlextal.sample.swing;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.singlextal.sample.ImageListModel;
import rentarel.ssi.singlextal.sample.JDirectoryChooser;
import rentarel.ssi.singlextal.sample.JSampleChooserTree;

public class JNewImageSet extends JValidatingPanel {

	public static final URL imageUrl = JNewImageSet.class.getResource("/rentarel/ssi/image/images/Image.gif");
	final private JDirectoryChooser chooser;

	/**
	 * The holder is mutated, never replaced, so the tree created in the constructor keeps seeing
	 * the current sample directory.
	 */
	private MutableFile sampleDirectoryFile = new MutableFile();

	public JNewImageSet(File sampleDirectory) {
		chooser = new JDirectoryChooser(new JSampleChooserTree(sampleDirectoryFile),
			"Image directory:");
		chooser.setCurDirIcon(new ImageIcon(imageUrl));
		chooser.setNewDirLabelString("New Image Directory");

		final JList list = new JList();
		// Disabled because the list only displays images.
		list.setEnabled(false);

		chooser.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				// The old entry for the chooser is cleared first so each change leaves at most one
				// current error.
				warningSupport.remove(chooser);
				if (chooser.getDirectory() == null) {
					warningSupport.putError(chooser, "No directory is selected");
				} else {
					list.setModel(new ImageListModel(chooser.getDirectory()));
				}
			}
		});

		final JPanel right = new JPanel(new BorderLayout(0, 4));
		right.add(new JLabel("Images:"), BorderLayout.NORTH);
		right.add(new JScrollPane(list));

		setLayout(new BorderLayout(5, 0));
		add(chooser);
		add(right, BorderLayout.EAST);
		setSampleDirectory(sampleDirectory);
	}

	public void setSampleDirectory(File sampleDirectory) {
		// The previous virtual directory is removed before a new one is added; the first call,
		// from the constructor, finds the holder empty and skips this.
		if (this.sampleDirectoryFile.get() != null) {
			try {
				chooser.removeVirtualDir(this.sampleDirectoryFile.get(), this);
			} catch (IOException e) {
				Logger
					.getLogger(getClass())
					.warn("Unable to remove virtual directory", e);
			}
		}
		this.sampleDirectoryFile.set(sampleDirectory);
		try {
			chooser.createVirtualDir(this.sampleDirectoryFile.get(), this);
		} catch (IOException e) {
			Logger
				.getLogger(getClass())
				.warn("Unable to create virtual directory", e);
		}

		// Preselects <sample>/images whether or not it exists yet.
		File current = new File(sampleDirectory, "images");
		chooser.setDirectory(current);
	}

	public File getImageDirectory() {
		return chooser.getDirectory();
	}

	/**
	 * Listeners attach straight to the chooser, so they fire on the same events as the validation
	 * listener.
	 */
	public void addChangeListener(ChangeListener l) {
		chooser.addChangeListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		chooser.removeChangeListener(l);
	}
}

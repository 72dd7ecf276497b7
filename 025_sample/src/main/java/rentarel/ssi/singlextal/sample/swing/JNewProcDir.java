/*
 * Validating panel for choosing a processing directory within a sample. It works like
 * JNewImageSet: a JDirectoryChooser over a JSampleChooserTree built on a MutableFile holder, with
 * an error recorded whenever no directory is selected. setSampleDirectory swaps the sample's
 * virtual directory and proposes the first unused "processing" name. setImageDirectory adds the
 * chosen image directory as a second virtual directory, shown with the image icon.
 */
package rentarel.ssi.singlextal.sample.swing;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.singlextal.sample.JDirectoryChooser;
import rentarel.ssi.singlextal.sample.JSampleChooserTree;

public class JNewProcDir extends JValidatingPanel {

	public static final URL url = JNewProcDir.class.getResource("/rentarel/ssi/singlextal/sample/images/UnitCell16.gif");

	private final JDirectoryChooser chooser;

	private MutableFile sampleDirectoryFile = new MutableFile();
	/**
	 * Each holder tracks which virtual directory is currently installed, so the matching one can
	 * be removed when it is replaced.
	 */
	private MutableFile imageDirectoryFile = new MutableFile();

	public JNewProcDir(File sampleDirectory) {
		chooser = new JDirectoryChooser(new JSampleChooserTree(sampleDirectoryFile),
			"Processing directory:");
		chooser.setCurDirIcon(new ImageIcon(url));
		chooser.setNewDirLabelString("New Process Run");

		chooser.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				warningSupport.remove(chooser);
				if (chooser.getDirectory() == null) {
					warningSupport.putError(chooser, "No directory is selected");
				}
			}
		});

		setLayout(new BorderLayout());
		add(chooser);
		setSampleDirectory(sampleDirectory);
	}

	public void setSampleDirectory(File sampleDirectory) {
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

		File current = new File(sampleDirectory, "processing");
		// Candidate names are processing, then processing2, processing3 and so on; "processing1"
		// is never tried. If processing and processing2 exist, i reaches 3 and processing3 is
		// proposed.
		int i = 1;
		while (current.exists()) {
			current = new File(sampleDirectory, "processing" + (++i));
		}

		chooser.setDirectory(current);
	}

	/**
	 * Replaces any earlier image virtual directory with the new one; failures in either step are
	 * only logged.
	 */
	public void setImageDirectory(File imgDir) {
		if (this.imageDirectoryFile.get() != null) {
			try {
				chooser.removeVirtualDir(this.imageDirectoryFile.get(), this);
			} catch (IOException e) {
				Logger
					.getLogger(getClass())
					.warn("Unable to remove virtual directory", e);
			}
		}
		this.imageDirectoryFile.set(imgDir);
		try {
			chooser.createVirtualDir(this.imageDirectoryFile.get(), this, new ImageIcon(JNewImageSet.imageUrl));
		} catch (IOException e) {
			Logger
				.getLogger(getClass())
				.warn("Unable to create virtual directory", e);
		}
	}

	/**
	 * The proposed or chosen directory, which may not exist yet.
	 */
	public File getProcessingDirectoryFile() {
		return chooser.getDirectory();
	}

	public void addChangeListener(ChangeListener l) {
		chooser.addChangeListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		chooser.removeChangeListener(l);
	}
}

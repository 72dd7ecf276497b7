/*
 * Swing helpers that let a user create or open a sample, where a sample is any directory holding a
 * sample.xml file. newSample and openSample each run a dialog (showNewSampleDialog or
 * showOpenSampleDialog) and get back a directory or null. On a non-null result they bring the
 * sample view forward when the target is the registered singleton, then pass the directory to
 * SampleDirectory.setSampleDirectory and show an error dialog if that fails. The new-sample path
 * can ask browse for an image directory, gathers directories from a JNewSample pane, creates them
 * on disk and writes the new sample.
 */
package rentarel.ssi.singlextal.sample;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.swing.JInputPane;
import rentarel.ssi.core.swing.util.FileChooserAccessory;
import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.singlextal.sample.swing.JNewSample;
import rentarel.ssi.singlextal.sample.swing.SampleFileView;

public class SampleUtilities {

	private static final Logger LOGGER = Logger.getLogger( SampleUtilities.class );

	/**
	 * A null result from the dialog means the user cancelled, so nothing changes. The assert
	 * relies on showNewSampleDialog having written sample.xml.
	 */
	public static void newSample(SampleDirectory directory, Component parentComponent){
		File sampleDirectory = showNewSampleDialog(parentComponent,directory);

		if (sampleDirectory != null) {
			assert isSample(sampleDirectory);
			try {

				// The view is raised only when the target is the registered singleton, and before
				// the directory is switched.
				if(directory == RegisteredSampleDirectories.instance().getSingleton()){
					SampleModule.bringViewToFront();
				}
				
				directory.setSampleDirectory(sampleDirectory);
			} catch (IOException e) {
				LOGGER.warn(sampleDirectory + " is not a valid sample directory", e);
				JOptionPane.showMessageDialog(parentComponent,
						sampleDirectory + " is not a valid sample directory: " + e.getMessage(), "Invalid Sample",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public static void openSample(SampleDirectory directory, Component parentComponent) {
		File selectedSampleDir = directory.getSampleDirectory();
		// Fallback start location: with no current sample, the working directory is preselected
		// instead.
		if(selectedSampleDir == null){
			//When someone first hits the Open Sample button, selectedSampleDir 
			//is null if they haven't yet selected 
			//samples. In this case, set selectedSampleDir = the working directory.
			selectedSampleDir= WorkingDirectoryModule.getInstance()
				.getWorkingDirectory();
		}
		
		File sampleDirectory = showOpenSampleDialog(parentComponent,selectedSampleDir);
		
		if (sampleDirectory != null) {
			assert isSample(sampleDirectory);
			try {
				
				if(directory == RegisteredSampleDirectories.instance().getSingleton()){
					SampleModule.bringViewToFront();
				}
				
				directory.setSampleDirectory(sampleDirectory);
			} catch (Exception e) {
				LOGGER.warn(directory + " is not a valid sample directory", e);
				JOptionPane.showMessageDialog(
					parentComponent,
					sampleDirectory + " is not a valid sample directory: "
						+ e.getMessage(),
					"Invalid Sample",
					JOptionPane.ERROR_MESSAGE
				);
			}
		}
	}

	public static File showOpenSampleDialog(Component parentComponent,
		File initialDirectory) {
		// Overriding approveSelection keeps the chooser open until the chosen directory contains
		// sample.xml. Other choices only log and show a warning.
		JFileChooser chooser = new JFileChooser() {
			public void approveSelection() {
				File sampleDirectory = getSelectedFile();
				if (isSample(sampleDirectory)) {
					super.approveSelection();
				} else {
					LOGGER.warn(
						sampleDirectory.toString() + " is not a valid sample directory"
					);
					JOptionPane.showMessageDialog(
						this,
						sampleDirectory.toString() + " is not a valid sample directory"
					);
				}

			}
		};
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileView(new SampleFileView(chooser));
		// Preselects the starting directory so the chooser opens on it. Returns null on cancel or
		// close.
		chooser.setSelectedFile(initialDirectory);

		int result = chooser.showOpenDialog(
			WindowUtilities.windowForComponent(parentComponent)
		);
		if (result == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}

		return null;
	}

	public static File showNewSampleDialog(Component parentComponent,
		SampleDirectory sampleDirectory) {

		// Same working-directory fallback as openSample when no sample is loaded yet.
		File initialDirectory = sampleDirectory.getSampleDirectory();

		if(initialDirectory == null){
			//When someone first hits the New Sample button, initialDirectory 
			//is null if they haven't yet selected samples. In this case, set 
			//initialDirectory = the working directory.
			initialDirectory = 
				WorkingDirectoryModule.getInstance().getWorkingDirectory();
		}
		
		Sample sample = sampleDirectory.getSample();
		// Image browsing starts in the current sample's image directory, if any
		File browseDirectory = initialDirectory;
		if (sample != null && sample.getCurrentImageDirectory() != null) {
			browseDirectory = sample.getCurrentImageDirectory()
				.getAbsoluteDirectory();
		}

		Window window = WindowUtilities.windowForComponent(parentComponent);

		String message = "Would you like to browse for existing images?";
		String title = "New Sample";
		int result = JOptionPane.showConfirmDialog(
			window,
			message,
			title,
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE
		);
		// Cancel aborts the whole creation. No skips browsing and leaves imageDirectory null for
		// JNewSample to fill.
		if (result == JOptionPane.CANCEL_OPTION) {
			return null;
		}

		File imageDirectory = null;

		if (result == JOptionPane.YES_OPTION) {

			File browseDir = browse( browseDirectory, window, new ImageBrowseAccessory());
			if (browseDir != null) {
				imageDirectory = browseDir;
			}

		}

		final JNewSample inputPane = new JNewSample(initialDirectory,
			imageDirectory);
		result = JInputPane.showInputDialog(window, inputPane, "New Sample");
		if (result == JInputPane.OK) {

			File sample_dir = inputPane.getSampleDirectory();

			File image_dir = inputPane.getImageDirectory();

			// An image directory inside the sample directory is re-expressed through
			// FileUtils.getChild against the sample directory before ImageDirectory is built;
			// directories elsewhere are passed unchanged.
			if (FileUtils.isChild(image_dir, sample_dir)) {
				image_dir = FileUtils.getChild(image_dir, sample_dir);
			}

			File proc_dir = inputPane.getProcessingDirectory();
			if (FileUtils.isChild(proc_dir, sample_dir)) {
				proc_dir = FileUtils.getChild(proc_dir, sample_dir);
			}

			Sample createdSample = new Sample(sample_dir);
			ImageDirectory imageDir = new ImageDirectory(image_dir, sample_dir);
			ProcessingDirectory procDir = new ProcessingDirectory(proc_dir,
				imageDir, sample_dir);

			// Directories are created before write so the sample and its subdirectories exist on
			// disk; the mkdirs results are not checked.
			if (!sample_dir.exists()) {
				sample_dir.mkdirs();
			}
			if (!imageDir.getAbsoluteDirectory().exists()) {
				imageDir.getAbsoluteDirectory().mkdirs();
			}
			if (!procDir.getAbsoluteDirectory().exists()) {
				procDir.getAbsoluteDirectory().mkdirs();
			}

			createdSample.addImageDirectory(imageDir);
			createdSample.addProcessingDirectory(procDir);
			// A failed write only shows a message; the sample directory is still returned, so
			// newSample will try to load it.
			try {
				createdSample.write();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(
					WindowUtilities.windowForComponent(parentComponent),
					"Failed to save new sample: " + e.getMessage()
				);
			}

			return createdSample.getSampleDirectory();
		}

		return null;
	}

	/**
	 * Same test as isSample: true exactly when sample.xml exists in the directory.
	 */
	public static boolean sampleExists(File directory) {
		return new File(directory, "sample.xml").exists();
	}

	public static boolean isSample(File directory) {
		return new File(directory, "sample.xml").exists();
	}

	/**
	 * Directory-only chooser; a non-null accessory gets its component installed and a
	 * back-reference to the chooser. Returns the selection, or null if not approved.
	 */
	public static File browse(File initialDirectory, Component parentComponent,
		FileChooserAccessory accessory) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileView(new SampleFileView(chooser));
		if (accessory != null) {
			chooser.setAccessory(accessory.getComponent());
			accessory.setFileChooser(chooser);
		}

		File directory = initialDirectory;
		// Walks up to the nearest existing ancestor so the chooser opens somewhere real, e.g. a
		// missing /data/s1/images falls back to /data/s1.
		while (!directory.exists()) {
			directory = directory.getParentFile();
		}
		chooser.setCurrentDirectory(directory);

		int result = chooser.showOpenDialog(parentComponent);
		if (result == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		} else {
			return null;
		}
	}

}

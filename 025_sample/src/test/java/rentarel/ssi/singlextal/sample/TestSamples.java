package rentarel.ssi.singlextal.sample;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helper: writes sample directories the way New Sample does and finds the dialogs a job
 * opens.
 */
public class TestSamples {

	/** Writes dir/sample.xml with the image directory "images" and the processing directory "processing". */
	public static Sample create(File dir) throws IOException {
		Sample sample = new Sample(dir);
		ImageDirectory images = new ImageDirectory(new File("images"), dir);
		ProcessingDirectory processing = new ProcessingDirectory(new File("processing"), images, dir);
		images.getAbsoluteDirectory().mkdirs();
		processing.getAbsoluteDirectory().mkdirs();
		sample.addImageDirectory(images);
		sample.addProcessingDirectory(processing);
		sample.write();
		return sample;
	}

	/** Writes a d*TREK header (text, padded to 1024 bytes) followed by the bytes of the image. */
	public static void writeHeader(File file, String[] keys, int imageBytes) throws IOException {
		StringBuffer b = new StringBuffer("{\nHEADER_BYTES= 1024;\n");
		for (int i = 0; i < keys.length; i++) {
			b.append(keys[i]).append(";\n");
		}
		b.append("}\n\f\n");
		while (b.length() < 1024) {
			b.append(' ');
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(b.toString().getBytes("ISO-8859-1"));
			out.write(new byte[imageBytes]);
		} finally {
			out.close();
		}
	}

	/** Writes one omega scan of three 2x2 images, xtal_0001.img to xtal_0003.img. */
	public static void writeScan(File dir) throws IOException {
		dir.mkdirs();
		for (int i = 1; i <= 3; i++) {
			writeHeader(new File(dir, "xtal_000" + i + ".img"), new String[] {
				"DIM=2", "SIZE1=2", "SIZE2=2", "TYPE=mad", "BYTE_ORDER=little_endian", "Data_type=unsigned short int",
				"SCAN_ROTATION=0 3 1 10 0 0 0 1 0 0", "ROTATION=" + (i - 1) + " " + i + " 1 10 0 0 0 1 0 0",
				"SCAN_ROTATION_AXIS_NAME=Omega", "SCAN_SEQ_INFO=1 1 3", "SCAN_WAVELENGTH=1.5418",
				"CRYSTAL_GONIO_NUM_VALUES=3", "CRYSTAL_GONIO_NAMES=Omega Chi Phi", "CRYSTAL_GONIO_UNITS=deg deg deg",
				"CRYSTAL_GONIO_VECTORS=1 0 0 0 1 0 0 0 1", "CRYSTAL_GONIO_VALUES=" + (i - 1) + " 0 0",
				"DETECTOR_NAMES=CCD_", "CCD_GONIO_NUM_VALUES=2", "CCD_GONIO_NAMES=2Theta Distance",
				"CCD_GONIO_UNITS=deg mm", "CCD_GONIO_VECTORS=1 0 0 0 0 1", "CCD_GONIO_VALUES=0 50" }, 8);
		}
	}

	/** Waits up to 10 s for a showing dialog with the title that holds a component of the type. */
	public static Dialog waitForDialog(String title, Class content) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++) {
				if (windows[j] instanceof Dialog && windows[j].isShowing()
						&& title.equals(((Dialog) windows[j]).getTitle())
						&& (content == null || find(windows[j], content) != null)) {
					return (Dialog) windows[j];
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog \"" + title + "\"");
	}

	/** Runs the action on the event thread and waits for it. */
	public static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** Waits up to 10 s for the singleton sample directory to become the directory. */
	public static void waitForSample(SampleDirectory sd, File dir) throws Exception {
		File expected = dir.getCanonicalFile();
		for (int i = 0; i < 200 && !expected.equals(sd.getSampleDirectory()); i++) {
			Thread.sleep(50);
		}
		if (!expected.equals(sd.getSampleDirectory())) {
			throw new AssertionError("The sample is " + sd.getSampleDirectory() + ", not " + expected);
		}
	}

	/** The first component of the type below the container, depth first. */
	public static Component find(Container c, Class type) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) {
				return children[i];
			}
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first button with the text below the container. */
	public static AbstractButton button(Container c, String text) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText())) {
				return (AbstractButton) children[i];
			}
			if (children[i] instanceof Container) {
				AbstractButton found = button((Container) children[i], text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

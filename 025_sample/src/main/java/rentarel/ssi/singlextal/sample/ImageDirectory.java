package rentarel.ssi.singlextal.sample;

import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.event.ChangeListener;

import rentarel.ssi.core.Main;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.jdtrektools.ScanBuilder;

/**
 * Class representing a unique directory containing images.
 * 
 * An image directory is uniquely specified by a directory name (household directory) and the set of
 * scans inside it to be used. The scans may or may not correspond to all of the files in the
 * directory
 * 
 */
public class ImageDirectory {

	/**
	 * Application-main method used for debugging of the XML encoder/decoder
	 * 
	 * @param args the command line arguments
	 */
	static public void main(String[] args) {
		final ScanTemplate template = ScanTemplate.createFromTemplate("C:/Data/CCD_AFC8/Cytidine/cytidine????.img");
		final ScanDescriptor descriptor = new ScanDescriptor(template, 1, 20);
		final ScanSet set = new ScanSet();
		set.add(descriptor);
		final ImageDirectory directory = new ImageDirectory("C:/Data/CCD_AFC8/Cytidine", set);
		directory.setParentDirectory(new File("C:/Foo"));

		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final XMLEncoder encoder = new XMLEncoder(stream);
		encoder.setExceptionListener(new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				e.printStackTrace();
			}
		});
		encoder.writeObject(directory);
		encoder.flush();
		encoder.close();

		System.out.println(new String(stream.toByteArray()));

		// The application class loader lets the decoder resolve ImageDirectory and the scan
		// classes by name.
		final XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(stream.toByteArray()), null, null,
				Main.getClassLoader());
		final ImageDirectory decoded = (ImageDirectory) decoder.readObject();

		// This prints true even though the parent directory was not written, because equals
		// ignores parentDirectory.
		System.out.println(decoded.equals(directory));

		System.exit(0);
	}

	/**
	 * The set of scans inside this image directory
	 */
	final private ScanSet scans = new ScanSet();

	/**
	 * The parent directory, used to resolve <code>directory</code> if it is specified only by a
	 * relative path.
	 */
	private transient File parentDirectory = null;

	/**
	 * The user-readable name for the image directory.
	 */
	final private String name;

	/**
	 * The main (household) directory. This is in general not an absolute path, so this field should
	 * not be used directly, it should be accessed only through the <code>getAbsoluteDirectory</code>
	 * method.
	 */
	final private File directory;

	/**
	 * Static block to set the parent directory to be transient in the XML encoder
	 */
	static {
		// Marks parentDirectory transient so XMLEncoder never writes it. A decoded instance
		// therefore has a null parent, and setParentDirectory must be called before a relative
		// directory can be resolved. If introspection fails, the exception is ignored and the
		// marking does not happen.
		try {
			final PropertyDescriptor[] descriptors = Introspector.getBeanInfo(ImageDirectory.class)
					.getPropertyDescriptors();
			for (int i = 0; i < descriptors.length; i++) {
				final PropertyDescriptor descriptor = descriptors[i];
				if (descriptor.getName().equals("parentDirectory")) {
					descriptor.setValue("transient", Boolean.TRUE); //$NON-NLS-1$
				}
			}
		} catch (IntrospectionException e1) {
			// Do nothing
		}
	}

	/**
	 * Create an <code>ImageDirectory</code> which contains a collection of scans
	 * 
	 * @param directory the directory where the images are contained
	 * @param c the collection of scans
	 */
	public ImageDirectory(String directory, Collection c) {
		// Elements of c go into this object's own set, and the name is the last path element. For
		// example, "C:/Data/X" gives the name "X".
		scans.addAll(c);
		final File f = new File(directory);
		this.directory = f;
		name = f.getName();
	}

	/**
	 * Create an <code>ImageDirectory</code> which contains the directory <code>directory</code>. The
	 * scans are initially set to the set of all possible scans in <code>directory</code>, which can
	 * then be modified using the <code>getScans</code> method.
	 * 
	 * @param dir the directory where the images are contained
	 * @param parentDir the parent directory. Must be absolute.
	 */
	public ImageDirectory(File dir, File parentDir) {
		// This is checked only when assertions are enabled. Otherwise a relative parent is
		// accepted silently.
		assert parentDir.isAbsolute();
		scans.addAll(ScanBuilder.buildScans(dir, parentDir));
		directory = dir;
		parentDirectory = parentDir;
		name = dir.getName();
	}

	/**
	 * Update the scan set from the current contents of the directory.
	 */
	public void update() {
		File dir = directory;
		// A relative directory resolves against parentDirectory. With a null parent, new
		// File(null, child) resolves against the working directory.
		if (!dir.isAbsolute()) {
			dir = new File(parentDirectory, directory.toString());
		}

		// listFiles returns null when dir is not a readable directory, and then the scan set is
		// left unchanged.
		final File[] files = dir.listFiles(ScanBuilder.FILE_FILTER);
		final HashSet set = new HashSet();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Only files not already covered by a scan are gathered, so existing scans are
				// kept and new files form new scans.
				if (!scans.containsFile(files[i])) {
					set.add(files[i]);
				}
			}

			if (set.size() > 0) {
				final File[] list = (File[]) set.toArray(new File[set.size()]);
				final ScanSet sij = ScanBuilder.buildScans(directory, parentDirectory, list);
				scans.addAll(sij);
			}

		}
	}

	/**
	 * Add a scan set to the current collection of scans
	 * 
	 * @param s the scan set to add
	 */
	public void addScanSet(ScanSet s) {
		scans.addAll(s);
	}

	/**
	 * Get the list of all scans
	 * 
	 * @return the list of scans
	 */
	public ScanSet getScans() {
		return scans;
	}

	/**
	 * Get the list of all scans as an array of scan descriptors
	 * 
	 * @return the list of scans
	 */
	public ScanDescriptor[] getScansAsArray() {
		// The returned array is separate from the set, so resizing the set does not change it.
		return (ScanDescriptor[]) scans.toArray(new ScanDescriptor[scans.size()]);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Get the directory. Before calling this be aware that the <code>directory</code> is not
	 * necessarily absolute, you should probably be calling <code>getAbsoluteDirectory</code>
	 * instead.
	 * 
	 * @see #getAbsoluteDirectory
	 * @return the directory
	 */
	public File getDirectory() {
		return directory;
	}

	/**
	 * Get the directory as reported by <code>toString</code>
	 * 
	 * @return the directory
	 */
	public String getDirectoryString() {
		return directory.toString();
	}

	/**
	 * Get the directory, this method returns an absolute path.
	 * 
	 * @return the directory
	 */
	public File getAbsoluteDirectory() {
		// With a relative directory and a null parent, the result is still relative to the working
		// directory.
		if (directory.isAbsolute()) {
			return directory;
		} else {
			return new File(parentDirectory, directory.toString());
		}
	}

	/**
	 * Get the parent directory, which is necessary for resolving <code>directory</code> into an
	 * absolute directory if it is not already
	 * 
	 * @return the parent directory
	 */
	public File getParentDirectory() {
		return parentDirectory;
	}

	/**
	 * Set the parent directory
	 * 
	 * @param parentDirectory2 the parent directory
	 */
	public void setParentDirectory(File parentDirectory2) {
		final File oldDirectory = this.parentDirectory;

		this.parentDirectory = parentDirectory2;
	}

	/**
	 * Whether the scanset contains a scan with the given template
	 * 
	 * @param t the template to search for
	 * @return true if the scanset contains the template
	 */
	public boolean containsTemplate(ScanTemplate t) {
		return scans.containsTemplate(t);
	}

	/**
	 * Remove non-existent images from each <code>ScanDescriptor</code> in the current list of
	 * scans. If a scan spans a gap in the run numbers of the actual existing files defined by the
	 * template, then two scans are created, one defining a set of files before the gap, and one
	 * after the gap.
	 */
	public void removeNonexistentImages() {
		// The old scans are copied and then cleared, because replacement descriptors are added to
		// scans while the copy is iterated.
		final ScanSet set = new ScanSet(scans);
		scans.clear();
		final File parentDirectory = getParentDirectory();
		for (final Iterator iter = set.iterator(); iter.hasNext();) {
			final ScanDescriptor sd = (ScanDescriptor) iter.next();
			final ScanTemplate t = sd.getTemplate();
			final File[] files = sd.getFiles();
			// -1 means no run of existing files is open.
			int startScan = -1;
			int numImagesInScan = 0;
			for (int j = 0; j < files.length; j++) {
				File file = files[j];
				// Relative image paths resolve against the parent directory, not against
				// directory.
				if (!file.isAbsolute()) {
					file = new File(parentDirectory, file.toString());
				}
				if (file.exists()) {
					if (startScan == -1) {
						// The run's start number is the descriptor's start plus the file index.
						// For start 1 with 20 files and index 5 missing, this gives (1, 5 images)
						// and (7, 14 images).
						startScan = sd.getStartNum() + j;
					}
					numImagesInScan++;
				} else if (startScan > -1) {
					scans.add(new ScanDescriptor(t, startScan, numImagesInScan));
					startScan = -1;
					numImagesInScan = 0;
				}
			}
			// This closes a run that reaches the last file. A descriptor with no existing files
			// produces no scan at all.
			if (startScan > -1) {
				scans.add(new ScanDescriptor(t, startScan, numImagesInScan));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// parentDirectory is not compared. Two instances with the same relative directory but
		// different parents are equal.
		if (!(obj instanceof ImageDirectory)) {
			return false;
		}
		final ImageDirectory imageDir = (ImageDirectory) obj;
		if (name.equals(imageDir.name) && directory.equals(imageDir.directory)) {
			return scans.equals(imageDir.scans);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// This uses the same fields as equals. The scans are mutable, so the hash changes when
		// scans change while the object sits in a hash-based collection.
		int result = 17;
		result = result * 37 + name.hashCode();
		result = result * 37 + directory.hashCode();
		result = result * 37 + scans.hashCode();
		return result;
	}

	/**
	 * Add a scan change listener
	 * 
	 * @param l the listener
	 */
	public void addScanChangeListener(ChangeListener l) {
		// Listeners are registered on the scan set itself, so they fire on any change to it,
		// including those made through getScans().
		scans.addChangeListener(l);
	}

	/**
	 * Remove a scan change listener
	 * 
	 * @param l the listener
	 */
	public void removeScanChangeListener(ChangeListener l) {
		scans.removeChangeListener(l);
	}
}

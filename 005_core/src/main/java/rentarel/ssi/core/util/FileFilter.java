package rentarel.ssi.core.util;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A file filter for both JFileChooser and File.listFiles: accepts directories and the files whose
 * extension is one of those listed (without the dot, in any case).
 */
public class FileFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter {
	private final Set extensions = new LinkedHashSet();
	private String description;

	public FileFilter() {
		this(new String[0], null);
	}

	public FileFilter(String extension) {
		this(new String[] { extension }, null);
	}

	public FileFilter(String[] extensions) {
		this(extensions, null);
	}

	public FileFilter(String extension, String description) {
		this(new String[] { extension }, description);
	}

	public FileFilter(String[] extensions, String description) {
		for (int i = 0; i < extensions.length; i++) {
			addExtension(extensions[i]);
		}
		this.description = description;
	}

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int i = name.lastIndexOf('.');
		return i > 0 && extensions.contains(name.substring(i + 1).toLowerCase());
	}

	/**
	 * @return the description followed by the extensions, as "Images (*.img, *.osc)"
	 */
	public String getDescription() {
		StringBuffer sb = new StringBuffer(description == null ? "" : description + " ");
		sb.append('(');
		for (Iterator i = extensions.iterator(); i.hasNext();) {
			sb.append("*.").append(i.next());
			if (i.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.append(')').toString();
	}
}

/*
 * Lists the img or osc image files (extension in any case) of one directory for a Swing list.
 * Names with _screen plus digits before the extension come first, then names without _screen, each
 * group sorted.
 */
package rentarel.ssi.singlextal.sample;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;

public class ImageListModel extends AbstractListModel {

	final private File[] files;

	public ImageListModel(File dir) {

		// matches() needs the whole name to fit, so a_screen01.IMG is a screening image, while
		// a_screen01_x.img is in neither group.
		final Pattern sp = Pattern.compile(".*_screen[0-9]*\\.([Ii][Mm][Gg]|[Oo][Ss][Cc])");
		final Pattern cp = Pattern.compile("^((?!_screen).)*\\.([Ii][Mm][Gg]|[Oo][Ss][Cc])");
		final FilenameFilter s = new FilenameFilter() {
			public boolean accept(File dir1, String name) {
				return sp.matcher(name).matches();
			}
		};
		final FilenameFilter c = new FilenameFilter() {
			public boolean accept(File dir1, String name) {
				return cp.matcher(name).matches();
			}
		};

		File[] syncFiles = new File[0];
		if (dir != null) {
			syncFiles = dir.listFiles(s);
			// listFiles returns null for a null-free but unreadable or non-directory path; an
			// empty array keeps sorting and copying valid.
			if (syncFiles == null) {
				syncFiles = new File[0];
			}
		}
		Arrays.sort(syncFiles);

		File[] cpuFiles = new File[0];
		if (dir != null) {
			cpuFiles = dir.listFiles(c);
			if (cpuFiles == null)
				cpuFiles = new File[0];
		}
		Arrays.sort(cpuFiles);

		// Screening images are listed first, followed by all other images
		files = new File[syncFiles.length + cpuFiles.length];
		System.arraycopy(syncFiles, 0, files, 0, syncFiles.length);
		System.arraycopy(cpuFiles, 0, files, syncFiles.length, cpuFiles.length);
	}

	public int getSize() {
		return files.length;
	}

	public Object getElementAt(int i) {
		return files[i].getName();
	}
}

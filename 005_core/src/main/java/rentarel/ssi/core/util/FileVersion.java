/*
 * Strategies for moving a file aside under a numbered name (version) and for finding the newest
 * such copy (versionedAs). The infix kinds put the number before the last extension, so data.txt
 * becomes data.1.txt, while the postfix kind appends it, giving data.txt.1. The increasing kinds
 * take the lowest free number below the limit. The rotating kind shifts existing copies up by one
 * and keeps at most limit of them, so copy 1 is always the newest.
 */
package rentarel.ssi.core.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

public abstract class FileVersion {
	/**
	 * Integer.MAX_VALUE makes the number search effectively unbounded.
	 */
	public static final FileVersion INCREASING_INFIX = new IncreasingInfix( Integer.MAX_VALUE );
	
	/**
	 * Keeps copies numbered 1 to 5.
	 */
	public static final FileVersion ROTATING_INFIX = new RotatingInfix( 5 );
	
	public static final FileVersion INCREASING_POSTFIX = new IncreasingPostfix( Integer.MAX_VALUE );
	
	/**
	 * Writes a small sample file and rotates it once.
	 */
	public static void main(String[] args) {
		
		File test = new File("C:\\stuff.txt.com");
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(test));
			bw.write("Hello world!");
			bw.flush();
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		FileVersion fv = ROTATING_INFIX;
		fv.version(new File(test.getAbsolutePath()));
	}
	
	public abstract boolean version( File from );
	
	public abstract File versionedAs( File existingDataFile );

	public static class IncreasingInfix extends FileVersion {
		private final int limit;

		public IncreasingInfix(int limit) {
			this.limit = limit;
		}

		public boolean version(File from) {
			// Everything before the last dot forms main, and the last piece becomes the extension.
			// If that piece holds a path separator, the dot was in a directory name and the whole
			// path is main, so /d/a.b/file versions to /d/a.b/file.1.
			String[] parts = Pattern.compile("\\.").split(from.getAbsolutePath());
			String main = parts[0];
			
			for (int p = 1; p < parts.length - 1; p++) {
				main = main + "." + parts[p];
			}
			
			String end = "";
			if (parts.length > 1) {
				end = "." + parts[parts.length - 1];
			}
			
			boolean versioned = false;
			
			if (end.indexOf(File.separatorChar) >= 0) {
				main = main + end;
				end = "";
			}
			
			// Returns false if the rename fails or every number below the limit is taken.
			for (int i = 1; i < this.limit; i++) {
				File v = new File( main + '.' + i + end );
				if (!v.exists()) {
					versioned = from.renameTo(v);
					break;
				}
			}

			return versioned;
		}

		public File versionedAs(File file) {
			String[] parts = Pattern.compile("\\.").split(file.getAbsolutePath());
			String main = parts[0];
			
			for (int p = 1; p < parts.length - 1; p++) {
				main = main + "." + parts[p];
			}
			
			String end = "";
			if (parts.length > 1) {
				end = "." + parts[parts.length - 1];
			}
			
			if (end.indexOf(File.separatorChar) >= 0) {
				main = main + end;
				end = "";
			}
			
			// Scans up from 1 and returns the copy just before the first gap. With data.1.txt and
			// data.2.txt present it returns data.2.txt; with no data.1.txt it returns null even if
			// the file itself exists.
			for (int i = 1; i < this.limit; i++) {
				File v = new File( main + '.' + i + end);
				if (!v.exists()) {
					if (i == 1) {					
						return null;
					} else {
						return new File( main + '.' + (i-1) + end);
					}
				}
			}
			
			// Reached only when every number below the limit is in use.
			if (file.exists()) {
				return file;
			} else {
				return null;
			}
		}
	}
	
	public static class RotatingInfix extends FileVersion {
		private final int limit;

		public RotatingInfix(int limit) {
			this.limit = limit;
		}

		public boolean version(File from) {
			String[] parts = Pattern.compile("\\.").split(from.getAbsolutePath());
			String main = parts[0];
			
			for (int p = 1; p < parts.length - 1; p++) {
   				main = main + "." + parts[p];
			}
			
			String end = "";
			if (parts.length > 1) {
				end = "." + parts[parts.length - 1];
			}
			
			if (end.indexOf(File.separatorChar) >= 0) {
				main = main + end;
				end = "";
			}
			
			// Deletes the oldest copy, then renames downward from limit-1 so each target has just
			// been vacated. With limit 5, .4 goes to .5, then .3 to .4, and so on; ascending order
			// would rename onto occupied names.
			File last = new File( main + '.' + this.limit + end);
			if (last.exists()) {
				last.delete();
			}
			
			for (int i = this.limit - 1; i > 0; i--) {
				File f = new File(main + '.' + i + end);
				if (f.exists()) {
					f.renameTo(new File(main + '.' + (i+1) + end));
				}
			}
			
  			// Only this final rename decides the result; failed shifts above are not reported.
  			return from.renameTo(new File(main + '.' + '1' + end));
		}

		public File versionedAs(File file) {
			String[] parts = Pattern.compile("\\.").split(file.getAbsolutePath());
			String main = parts[0];
			
			for (int p = 1; p < parts.length - 1; p++) {
				main = main + "." + parts[p];
			}
			
			String end = "";
			if (parts.length > 1) {
				end = "." + parts[parts.length - 1];
			}
			
			if (end.indexOf(File.separatorChar) >= 0) {
				main = main + end;
				end = "";
			}
			
			// Copy 1 is the newest after rotation; without it, the file itself or null is
			// returned.
			File actualVersion = new File( main + '.' + '1' + end);
			if (actualVersion.exists()) {
				return actualVersion;
			}
			
			if (file.exists()) {
				return file;
			} else {
				return null;
			}
		}
	}
	
	public static class IncreasingPostfix extends FileVersion {
		private final int limit;
		
		public IncreasingPostfix(int limit) {
			this.limit = limit;
		}

		/**
		 * Appends the number to the full path, extension included, using the same first-free
		 * search as IncreasingInfix.
		 */
		public boolean version(File from) {
			String prefix = from.getAbsolutePath();
			boolean versioned = false;
			
			for (int i = 1; i < this.limit; i++) {
				File v = new File(prefix + '.' + i);
				if (!v.exists()) {
					versioned = from.renameTo(v);
					break;
				}
			}

			return versioned;
		}

		/**
		 * Same gap search as IncreasingInfix.versionedAs, applied to the appended names.
		 */
		public File versionedAs(File file) {
			String prefix = file.getAbsolutePath();
			
			for (int i = 1; i < this.limit; i++) {
				File v = new File(prefix + '.' + i);
				if (!v.exists()) {
					if (i == 1) {					
						return null;
					} else {
						return new File(prefix + '.' + (i-1));
					}
				}
			}
			
			if (file.exists()) {
				return file;
			} else {
				return null;
			}
		}
	}
}

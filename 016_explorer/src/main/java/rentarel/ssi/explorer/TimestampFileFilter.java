/*
 * Accepts files whose modification time lies in an inclusive millisecond range, and directories
 * that contain at least one accepted file at any depth.
 */
package rentarel.ssi.explorer;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class TimestampFileFilter implements FileFilter {

	private final long start, end; 

	public TimestampFileFilter(Date start, Date end) {
	    this(start.getTime(), end.getTime());
	}
	public TimestampFileFilter(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public boolean accept(File file) {
		if (file.isFile()) {
		    long time = file.lastModified();
			return time >= start && time <= end;
		} else {
		    assert(file.isDirectory());
            // Listing with this filter recurses, so an empty or unreadable directory, which gives
            // a null listing, is rejected.
            File[] files = file.listFiles(this);
			return files != null && files.length > 0;
		}
	}

}

package rentarel.ssi.dtrek;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.core.util.SequenceString;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

public class DtrekUtilities {

	/**
	 * This returns the sequenceString to the d*TREK string form. For example,
	 * <li>"1-3" is returned as "-seq 1 3".</li>
	 * <li>"1-3,4-6" is returned as "-seq 1 3 -seq 4 6".</li>
	 */
	public static String toDtrekString(SequenceString ss) {
		final StringBuffer sb = new StringBuffer();
		for (final Iterator it = ss.iterator(); it.hasNext();) {
			final Sequence s = (Sequence) it.next();
			sb.append("-seq " + s.start() + " " + s.end());
			if (it.hasNext()) {
				// The space goes only between entries, so there is no trailing space.
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * This returns the sequence to the d*TREK string form of "-seq start
	 * finish".
	 */
	public static String toDtrekString(Sequence s) {
		return "-seq " + s.start() + " " + s.end();
	}

	/**
	 * This method updates the header, creating it if necessary, to have the
	 * given scan template and scan seq info information. The method will
	 * convert non-absolute templates to be absolute using the image directory
	 * of the step's ProcessingDirectory.
	 */
	public static void updateHeaderScanTemplate(DtrekStep step,
			SequenceString images, ScanTemplate template)
			throws FileNotFoundException, IOException, DtFormatException {
		final ProcessingDirectory pd = step.getProcessingDirectory();
		// The step must have a processing directory, or this throws NullPointerException.
		final File header = step.getHeaderAbsolute(pd.getAbsoluteDirectory());
		if (!template.toFile().isAbsolute()) {
			// Relative templates resolve against the image directory, not the processing
			// directory.
			template = template.deriveAbsolute(pd.getImageDirectory()
					.getAbsoluteDirectory());
		}
		if (!header.exists()) {
			final File filename = template
					.buildFile(images.toArray()[0].start());

			final DtHeader dtHeader = DtHeader.readHeader(filename);
			dtHeader.updateFilenameInfo(filename);
			dtHeader.write(header);

		} else {
			final DtHeader dtHeader = DtHeader.readHeader(header);

			// Set the new scan information
			dtHeader.put("SCAN_TEMPLATE", template.toString());
			final Iterator it = images.iterator();
			if (it.hasNext()) {
				final Sequence firstSeq = (Sequence) it.next();
				final int start = firstSeq.start();
				final int count = firstSeq.count();
				// Only the first sequence is recorded, as "start 1 count". For a first sequence
				// starting at 5 with a count of 10, this is "5 1 10".
				dtHeader.put("SCAN_SEQ_INFO", start + " 1 " + count);
			}
			dtHeader.write(header);
		}
	}
}

/*
 * Plans and checks image numbers for scans whose images are files named by a ScanTemplate and a
 * number. Start numbers are chosen so that a scan's whole range of numbers has no file on disk.
 * The search jumps to the next block, whose size is a power of ten set by the template's digit
 * count, and wraps to 1 when the range would pass the largest number the digits can hold. Overlap
 * between scans is judged on absolute templates and on inclusive number ranges built by
 * createSequence. The workspace fix methods write the chosen numbers back through ScanWorkspace
 * setters.
 */
package rentarel.ssi.corex.singlextal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.core.util.SequenceString;

public class ScanUtilities
{
	// for testing
	public static void main(final String[] args)
	{
		final ScanTemplate template = ScanTemplate.createFromFilename("C:/data/user/data/test/Image0001.osc");
		final int start = ScanUtilities.findNonOverlappingStart(template, 1001, 2);
		System.out.println(start);
	}

	/**
	 * Uses the scan's last image number, start + count - 1, as the point to move past.
	 */
	public static int findNextStartNumber(final Scan scan, final int numImages)
	{
		return findNextStartNumber(
				scan.getStartImageNumber().intValue() + scan.getNumImages().intValue() - 1,
				numImages,
				scan.getTemplate());
	}

	private static int findNextStartNumber(
			final int last,
			final int numImages,
			final ScanTemplate template)
	{
		int ret = 1;
		// mag is the size of one block of numbers, for example 1000 for a four-digit template.
		final int mag = (int) Math.pow(10, template.getNumPlaces() - 1);
		// Example with four digits: last 1010 gives (1 + 1) * 1000 + 1 = 2001, while last 9500
		// lies in the final block and simply moves on to 9501.
		if (last > 9 * mag)
			ret = last + 1;
		else
			ret = (last / mag + 1) * mag + 1;

		// 10 * mag is one past the largest number the digits allow, so 9501 with 600 images (9501
		// + 600 = 10101) wraps back to 1.
		if (ret + numImages > 10 * mag)
			ret = 1;

		return ret;
	}

	/**
	 * Returns true as soon as any number in any scan's range already has a file, checked against
	 * the template made absolute.
	 */
	public static boolean anyImageExists(final Schedule sched)
	{
		for (Iterator iter = sched.iterator(); iter.hasNext();)
		{
			final Scan scan = (Scan) iter.next();
			final ScanTemplate template = scan.getTemplate().deriveAbsolute();
			final int first = scan.getStartImageNumber();
			// last is exclusive here, so a scan with zero images checks nothing.
			final int last = first + scan.getNumImages();
			for (int i = first; i < last; i++)
				if (template.buildFile(i).exists())
					return true;
		}

		return false;
	}

	/**
	 * Returns the scan's own start when its whole range is free; otherwise it moves on block by
	 * block. Example: start 1 with 10 images and files 1 to 5 present gives a search result of 6,
	 * which is past 1, so the next candidate is 1001, and 1001 is returned if 1001 to 1010 are
	 * free.
	 */
	public static int findNonOverlappingStart(final Scan scan)
	{
		final ScanTemplate template = scan.getTemplate().deriveAbsolute();
		final int start = scan.getStartImageNumber();
		final int numImages = scan.getNumImages();
		int ret = start;
		int tmp = findNonOverlappingStart(template, ret, numImages);
		while (tmp > ret)
		{
			ret = findNextStartNumber(tmp, numImages, template);
			// A result of 1 is taken as the wrap case: setting tmp to 1 ends the loop, and 1 is
			// returned without another search.
			if (ret == 1)
			{
				tmp = ret; // loop will break
				continue;
			}

			tmp = findNonOverlappingStart(template, ret, numImages);
		}

		return ret;
	}

	/**
	 * Finds the first number, at or after start, whose file does not exist and
	 * which is followed by numImages - 1 further numbers whose files do not exist
	 * either.
	 */
	private static int findNonOverlappingStart(
			final ScanTemplate template,
			final int start,
			final int numImages)
	{
		boolean good = false;
		int ret = start;
		while (!good)
		{
			while (template.buildFile(ret).exists()) // skip over any existing
				ret++;

			// check the numbers following the free one
			int i = ret + 1;
			// Stops at the first taken number among the next numImages - 1; with one image or none
			// there is nothing to check, and ret is accepted.
			for (; i < ret + numImages && !template.buildFile(i).exists(); i++)
				;

			good = i >= ret + numImages;
			// Restarting at the taken number i lets the skip loop move past it. With two images, 5
			// free and 6 taken, the search resumes at 6 and then tries 7.
			if (!good)
				ret = i;
		}

		return ret;
	}

	public static void fixOverlappingFilenames(final ScanWorkspace wksp)
	{
		// getScan(true) allows a scan whose workspace still holds errors.
		final int num = ScanUtilities.findNonOverlappingStart(wksp.getScan(true));
		wksp.setStartImageNumber(String.valueOf(num));
	}

	public static void fixOverlappingFilenames(final ScheduleWorkspace wksp)
	{
		if (wksp.size() == 0)
			return;

		// skip leading scans that can no longer be edited
		int first = 0;
		while (first < wksp.size() && !wksp.get(first).isEditable())
			first++;
		if (first == wksp.size())
			return;

		// The first editable scan keeps its own start number as the starting candidate.
		int next = Integer.parseInt(wksp.get(first).getStartImageNumber());
		for (int i = first; i < wksp.size(); i++)
		{
			final ScanWorkspace scanWksp = wksp.get(i);
			// Later scans begin in the block after the previous scan's last image; next - 1 is
			// that last number, because next was set to start + count.
			if (i > first)
				next = findNextStartNumber(
						next - 1,
						Integer.parseInt(scanWksp.getNumImages().toString()),
						scanWksp.getScanTemplate());

			// The start is set first so that the search begins from the candidate, and it is then
			// replaced by the free start the search finds.
			scanWksp.setStartImageNumber(String.valueOf(next));
			next = ScanUtilities.findNonOverlappingStart(scanWksp.getScan(true));
			scanWksp.setStartImageNumber(String.valueOf(next));
			// next becomes one past this scan's last image, read back from the workspace.
			next = Integer.parseInt(scanWksp.getStartImageNumber()) + Integer.parseInt(scanWksp.getNumImages());
		}
	}

	public static boolean imageFilenamesOverlap(final Scan scan1, final Scan scan2)
	{
		// Only scans writing through the same absolute template, both with images, are compared;
		// Sequence.overlaps then decides for their inclusive ranges.
		if (!scan1.getTemplate().deriveAbsolute().equals(scan2.getTemplate().deriveAbsolute()))
			return false;

		if (scan1.getNumImages().intValue() == 0 || scan2.getNumImages().intValue() == 0)
			return false;

		final Sequence seq1 = createSequence(scan1);
		final Sequence seq2 = createSequence(scan2);
		return seq1.overlaps(seq2);
	}

	public static SequenceString createSequenceString(final Scan scan)
	{
		final int start = scan.getStartImageNumber();
		final int end = start + scan.getNumImages().intValue() - 1;
		return new SequenceString(start, end);
	}

	/**
	 * Inclusive range: start 5 with 3 images gives 5 to 7, and zero images gives end = start - 1.
	 */
	public static Sequence createSequence(final Scan scan)
	{
		final int start = scan.getStartImageNumber();
		final int end = start + scan.getNumImages().intValue() - 1;
		return new Sequence(start, end);
	}

	public static boolean imageFilenamesOverlap(final Schedule sched)
	{
		// Maps each absolute template to the earlier scans that used it, so each scan is compared
		// only with earlier scans sharing its template; the lookup relies on ScanTemplate equals
		// and hashCode.
		final Map map = new HashMap();
		for (Iterator iter = sched.iterator(); iter.hasNext();)
		{
			final Scan scan = (Scan) iter.next();
			final ScanTemplate template = scan.getTemplate().deriveAbsolute();
			if (map.containsKey(template))
			{
				final List list = (List) map.get(template);
				for (Iterator iterator = list.iterator(); iterator.hasNext();)
				{
					final Scan scan2 = (Scan) iterator.next();
					if (imageFilenamesOverlap(scan, scan2))
						return true;
				}
			}

			List scans = (List) map.get(template);
			if (scans == null)
			{
				scans = new LinkedList();
				map.put(template, scans);
			}

			scans.add(scan);
		}

		return false;
	}

	/**
	 * Start angle + step × (imgNum - start number). Example: angle 10, step 0.5, start 1, image
	 * 5 gives 12.
	 */
	public static BigDecimal getAngle(
			final Scan scan,
			final int imgNum)
	{
		return scan.getStartAngle().add(
				scan.getImageStep().multiply(
						new BigDecimal(imgNum - scan.getStartImageNumber().intValue())));
	}

	public static int getEndImageNumber(final Scan scan)
	{
		// Inclusive last number: start 1 with 10 images gives 10.
		return scan.getStartImageNumber().intValue() + scan.getNumImages().intValue() - 1;
	}

}

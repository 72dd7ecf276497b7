package rentarel.ssi.jdtrektools;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;

/**
 * Reads in the headers from a collection of files and creates a collection of
 * Scan objects.  It then organizes those Scans by Template.
 */
public class ScanBuilder {
    /**
     * Accepts every file that is not a directory. Header parsing in getScan() decides which files
     * are images.
     */
    public static final FileFilter FILE_FILTER = new FileFilter() {
        public boolean accept(File f) {
            return !f.isDirectory();
        }
    };

    private final File[] files;

    /**
     * Maps each ScanTemplate to its matching files, sorted by path.
     */
    private final HashMap filesByTemplate = new HashMap();
    /**
     * Caches one Scan per file. Files merged into a run point at the run's first Scan.
     */
    private final HashMap scansByFile = new HashMap();
    /**
     * Holds the per-image Rotation of each file that was read, used to merge runs of images.
     */
    private final HashMap rotationsByFile = new HashMap();

    private final LinkedList scans = new LinkedList();

    /**
     * Test harness over fixed local folders. The assert checks run only when the JVM is started
     * with -ea.
     */
    public static void main(String[] args) {
        final String DIR_NAME_SATURN = "C:/Data/Saturn/Cytidine";
        final String DIR_NAME_CCD = "C:/data/CCD_AFC8/Cytidine";
        final String DIR_NAME_RAXIS = "C:/data/Raxis_II/LYS";
        final String DIR_NAME_RAXIS_IV = "C:/data/RAXIS_IV++/Tryp5asb";

        //Test reading files without associated templates
        //Saturn
        {
            File[] files = new File(DIR_NAME_SATURN).listFiles();
            ScanBuilder builder = new ScanBuilder(files);
            Set templates = builder.filesByTemplate.keySet();
            LinkedList scans = builder.scans;

            //Saturn data should have had 7 scans
            assert templates.size() == 2;
            assert scans.size() == 7;

            //Print out templates
            Iterator it = templates.iterator();
            while (it.hasNext()) {
                ScanTemplate t = (ScanTemplate)it.next();
                System.out.println(t);
            }

            MSG: {
                //Print out scans
                Iterator it2 = scans.iterator();
                while (it2.hasNext()) {
                    Scan info = (Scan)it2.next();
                    System.out.println(info);
                }
            }
        }

        //CCD_AFC8
        {
            File[] files = new File(DIR_NAME_CCD).listFiles();
            ScanBuilder builder = new ScanBuilder(files);
            Set templates = builder.filesByTemplate.keySet();
            LinkedList scans = builder.scans;

            //CCD data should have had 6 scans
            assert templates.size() == 2;
            assert scans.size() == 6;

            //Print out templates
            Iterator it = templates.iterator();
            while (it.hasNext()) {
                ScanTemplate t = (ScanTemplate)it.next();
                System.out.println(t);
            }

            MSG: {
                //Print out scans
                Iterator it2 = scans.iterator();
                while (it2.hasNext()) {
                    Scan s = (Scan)it2.next();
                    System.out.println(s);
                }
            }
        }

        //RAXIS II
        {
            File[] files = new File(DIR_NAME_RAXIS).listFiles();
            ScanBuilder builder = new ScanBuilder(files);
            Set templates = builder.filesByTemplate.keySet();
            LinkedList scans = builder.scans;

            //Should be 1 template and 1 scan
            assert templates.size() == 1;
            assert scans.size() == 1;

            //Print out templates
            Iterator it = templates.iterator();
            while (it.hasNext()) {
                ScanTemplate t = (ScanTemplate)it.next();
                System.out.println(t);
            }

            MSG: {
                //Print out scans
                Iterator it2 = scans.iterator();
                while (it2.hasNext()) {
                    Scan s = (Scan)it2.next();
                    System.out.println(s);
                }
            }
        }

        //RAXIS IV++
        {
            File[] files = new File(DIR_NAME_RAXIS_IV).listFiles();
            ScanBuilder builder = new ScanBuilder(files);
            Set templates = builder.filesByTemplate.keySet();
            LinkedList scans = builder.scans;

            //Should be 2 templates and 5 scans
            assert templates.size() == 2;
            assert scans.size() == 5;

            //Print out templates
            Iterator it = templates.iterator();
            while (it.hasNext()) {
                ScanTemplate t = (ScanTemplate)it.next();
                System.out.println(t);
            }

            MSG: {
                //Print out scans
                Iterator it2 = scans.iterator();
                while (it2.hasNext()) {
                    Scan s = (Scan)it2.next();
                    System.out.println(s);
                }
            }
        }

        System.exit(0);
    }

    public static ScanSet buildScans(File workingDir, File dir) {
        File absDir = FileUtils.getAbsolute(workingDir, dir);
        // listFiles returns null when the path is not a readable directory. In that case an empty
        // ScanSet is returned.
        File[] files = absDir.listFiles(FILE_FILTER);
        ScanSet result = new ScanSet();
        if (files != null) result = buildScans(workingDir, dir, files);
        return result;
    }

    public static ScanSet buildScans(File workingDir, File dir, File[] files) {
        Collection scans = new ScanBuilder(files).getScans();

        // For a relative workingDir, each template is re-expressed relative to the absolute scan
        // directory.
        if (!workingDir.isAbsolute()) {
            Iterator it = scans.iterator();
            while (it.hasNext()) {
                Scan scan = (Scan)it.next();
                ScanTemplate template = scan.getTemplate();
                template = template.deriveRelative(FileUtils.getAbsolute(workingDir, dir));
                scan.setTemplate(template);
            }
        }

        ScanSet result = new ScanSet();

        Iterator it = scans.iterator();
        while (it.hasNext()) {
            Scan scan = (Scan)it.next();
            // Each Scan is reduced to its template, start image number and image count.
            result.add(new ScanDescriptor(scan.getTemplate(), scan.getStartImageNumber(), scan.getNumImages()));
        }

        return result;
    }

    /**
     * Reads in the given files and matches them into scan and template groupings.
     * @param files
     */
    public ScanBuilder(File[] files) {
        this.files = files;

        // Files that cannot be read or parsed are dropped. All files matching a found template are
        // removed in one pass.
        Set filesLeft = new HashSet(Arrays.asList(files));
        while (!filesLeft.isEmpty()) findTemplateAndAdd(filesLeft);

        // Runs are split only after every template is known, so each template's files are grouped
        // exactly once.
        Iterator it = filesByTemplate.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            ScanTemplate t = (ScanTemplate)e.getKey();
            File[] templateFiles = (File[])e.getValue();
            splitIntoScans(templateFiles);
        }
    }

    public Collection getScans() {
        return scans;
    }

    /**
     * Groups together consecutive files into corresponding Scans.
     */
    private void splitIntoScans(final File[] files) {
        int startScan = 0;
        int lastFile = files.length-1;

        while (startScan <= lastFile) {
            Scan scan = getScan(files[startScan]);
            if (scan != null) {
                //Determine the largest index which is related to the starting index by being in same scan
                int lastScan = getLastIndexInScan(files, startScan, lastFile);

                // Only the first file's Scan is added. Later files in the run extend its end angle
                // inside getLastIndexInScan().
                scans.add(scan);

                startScan = lastScan+1;
            } else {
                startScan++;
            }
        }
    }

    //Finds the last index in files which has same scan values
    private int getLastIndexInScan(final File[] files, int firstIndex, int lastIndex) {
        //if firstIndex == lastIndex, base case
        if (firstIndex == lastIndex) return firstIndex;

        Scan first = getScan(files[firstIndex]);
        Scan last = getScan(files[lastIndex]);

        //if the first and last scans differ in their non-rotation parameters, fall through to the search below
        if (first.equalsMinusRotAngles(last)) {
            //if rotation angles are equal, return last value
            if (first.getStartAngle().equals(last.getStartAngle()) &&
                    first.getEndAngle().equals(last.getEndAngle())) {
                return lastIndex;
            }

            //see if we can make a scan by adjusting start/end angles
            Rotation firstRot = (Rotation)rotationsByFile.get(files[firstIndex]);
            Rotation lastRot = (Rotation)rotationsByFile.get(files[lastIndex]);

            // The span runs from the first image's start to the last image's start. For example,
            // starts 0 and 5 with width 0.5 give 10 images, which must equal both the index gap
            // and the sequence gap. The end then becomes 5.5.
            BigDecimal startAngle = firstRot.getStart();
            BigDecimal endAngle = lastRot.getStart();
            final ScanTemplate template = first.getTemplate();
            final int firstSeq = template.getSeqNum(files[firstIndex]);
            final int lastSeq = template.getSeqNum(files[lastIndex]);

            BigDecimal imgWidth = first.getImageWidth();
            // A quotient that is not exact fails the check below.
            BigDecimal numImages = endAngle.subtract(startAngle).divide(imgWidth, BigDecimal.ROUND_DOWN);
            if (numImages.multiply(imgWidth).compareTo(endAngle.subtract(startAngle)) == 0
                    && numImages.intValue() == lastIndex - firstIndex
                    && numImages.intValue() == lastSeq - firstSeq) {  //if this is not an integer, it may not be a true scan
                // This changes the first file's cached Scan in place and maps the last file onto
                // it.
                first.setEndAngle(endAngle.add(imgWidth));
                scansByFile.put(files[lastIndex], first);
                return lastIndex;
            }
        }

        //binary search
        int midIndex = firstIndex;
        int result = firstIndex;

        // While the lower half [firstIndex, mid] all joins the run, the search restarts from mid
        // toward lastIndex. It stops at a shorter result or at an adjacent pair. With lastIndex =
        // firstIndex + 1 and no match, the loop never runs and firstIndex is returned.
        while (result == midIndex && midIndex < lastIndex - 1) {
            //case where first and last scansByFile had the same non-rotation parameters, but
            //wasn't a true scan--may be a brute like 1,2,3,3,3,4

            //check to see if any middle index is from a different scan
            firstIndex = midIndex;
            midIndex = (firstIndex+lastIndex)/2;
            result = getLastIndexInScan(files, firstIndex, midIndex);
        }

        return result;
    }

    /**
     * Reads the first usable file's Scan and registers its template together with all files that
     * match it. Unusable files are collected in exclude so they are removed too.
     */
    private void findTemplateAndAdd(Set filesLeft) {
        Scan scan = null;
        Set exclude = new HashSet();
        Iterator it = filesLeft.iterator();
        //Get the scan for the first valid file in files
        while (scan == null && it.hasNext()) {
            File f = (File)it.next();
            if (f.canRead() && !f.isDirectory()) scan = getScan(f);
            if (scan == null) exclude.add(f);
        }
        Set newFiles = new HashSet();
        if (scan != null) {
            ScanTemplate template = scan.getTemplate();
            // Matching is resolved against the process's current directory, not the directory of
            // the input files.
            File[] matchingFiles = template.getMatching(new File("."));
            // Sorting is by path name, so numbered names follow numeric order only when their
            // digits have equal width.
            Arrays.sort(matchingFiles);
            exclude.addAll(Arrays.asList(matchingFiles));
            filesByTemplate.put(template, matchingFiles);
        }
        filesLeft.removeAll(exclude);
    }

    /**
     * Returns the cached Scan or builds one from the file's header. Null means the file is not an
     * image or its header failed to parse. Null results are not cached, so such files are re-read
     * on every call.
     */
    private Scan getScan(File file) {
        Scan result = (Scan)scansByFile.get(file);
        if (result == null) {
            try {
                DtHeader header = DtHeader.readHeader(file);

                //Filter out files which aren't images
                if (header.getSize1() == 0 || header.getSize2() == 0) return null;

                //store rotation for future reference
                header.updateFilenameInfo(file);
                Rotation currRot = new Rotation(header, Rotation.IMAGE);
                // The rotation is stored before ScanCodec.create, so it stays recorded even if
                // building the Scan fails.
                rotationsByFile.put(file, currRot);

                result = ScanCodec.create(header);
                // The image's own ROTATION angles replace the scan-wide ones, so each file's Scan
                // covers only its own image.
                result.setStartAngle(currRot.getStart());
                result.setEndAngle(currRot.getEnd());
                // The start number is taken from this file's sequence number in the template.
                result.setStartImageNumber(new Integer(result.getTemplate().getSeqNum(file)));

                scansByFile.put(file, result);
            } catch (Exception e) {
                Logger.getLogger(ScanBuilder.class).debug("Failed to read " + file.toString() + ":", e);
                return result;
            }
        }

        return result;
    }

}

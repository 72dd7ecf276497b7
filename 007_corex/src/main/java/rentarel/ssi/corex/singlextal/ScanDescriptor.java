/*
 * Value object for a contiguous run of image numbers under one ScanTemplate, from startNum through
 * startNum + numFiles - 1. The file array, file set and number array are built on first use and
 * kept, and the getters return clones so callers can't change the cache. overlaps and coalesce let
 * ScanSet merge runs of the same template. equals, hashCode and compareTo all use the template,
 * start and count, so descriptors work in hash and tree collections.
 */
package rentarel.ssi.corex.singlextal;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import rentarel.ssi.core.util.SequenceString;

public class ScanDescriptor implements Comparable {

    private final ScanTemplate template;
    private final int startNum;
    private final int numFiles;
    
    
    /**
     * Null until ensureFiles runs, which fills this and fileSet together.
     */
    private File[] files = null;
    private Set fileSet = null;    // Cached for speed.
    private int[] numbers = null;   // Cached for speed. (better than SequenceString)
    
    
    public ScanDescriptor(final Scan scan) {
        this(scan.getTemplate(), scan.getStartImageNumber().intValue(), scan.getNumImages().intValue());
    }

    public ScanDescriptor(final ScanTemplate t, final int start, final int nf) {
        template = t;
        startNum = start;
        numFiles = nf;                    
    }

    public String toString() {
        // Shows the inclusive range: start 5 with 3 files prints [5-7].
        return template.toString() + " [" + startNum + "-" + (startNum + numFiles - 1) + "]";
    }

    public ScanTemplate getTemplate() { return template; }

    public int getNumFiles() { return numFiles; }

    public File[] getFiles() {
        ensureFiles();
        return files.clone();
    }

    public SequenceString getSequenceString() {
        return new SequenceString(startNum, startNum + numFiles - 1);
    }

    public int[] getFileNumbers() {
        ensureNumbers();        
        return numbers.clone();
    }
    
    
    /**
     * Each file comes from template.buildFile(startNum + i), and fileSet gets the same objects so
     * that contains(File) is a hash lookup.
     */
    private void ensureFiles() {
        if (files == null) {
            files = new File[numFiles];
            fileSet = new HashSet();
            for (int i = 0; i < numFiles; ++i) {
                final int imageNum = startNum + i;
                files[i] = template.buildFile(imageNum);
                fileSet.add(files[i]);
            }            
        }
    }
    private void ensureNumbers() {
        if (numbers == null) {
            numbers = new int[numFiles];
            for (int i = 0; i < numFiles; ++i) {
                final int imageNum = startNum + i;
                numbers[i] = imageNum;
            }
        }
    }


    public File getFile(final int imageNum) {
        ensureFiles();
        // The index is imageNum - startNum; a number outside the range throws
        // ArrayIndexOutOfBoundsException.
        return files[imageNum - startNum];
    }    
    
    public int getStartNum() { return startNum; }
    
    public boolean contains(final File file) {
        ensureFiles();
        return fileSet.contains(file);
    }
    
    public boolean contains(final int fileNum) {
        // Inclusive start and exclusive end: start 5 with 3 files accepts 5, 6 and 7 and rejects
        // 8.
        return fileNum >= startNum && fileNum < startNum + numFiles;
    }

    /**
     * Requires the same template and a file number shared by this range and fs. Ranges that only
     * touch, such as 5-7 and 8-10, do not overlap.
     */
    public boolean overlaps(final ScanDescriptor fs) {
        // Checking both ends of this range and the start of fs covers every overlap, including one
        // range lying wholly inside the other.
        if (!fs.template.equals(template)) { return false; }
        else { return fs.contains(startNum) || fs.contains(startNum + numFiles - 1) || contains(fs.startNum); }                
    }
    
    /**
     * Requires that the scans overlap.  Returns a ScanDescriptor with the min
     * start number and the max end number.
     */
    public ScanDescriptor coalesce(final ScanDescriptor fs) {
        assert overlaps(fs);
        // Example: 5-7 and 6-10 give a minimum of 5 and a maximum of 10, so the result starts at 5
        // with 6 files.
        final int firstA = startNum;
        final int firstB = fs.startNum;
        final int lastA = startNum + numFiles - 1;
        final int lastB = fs.startNum + fs.numFiles - 1;
        final int minNum = Math.min(firstA, firstB);
        final int maxNum = Math.max(lastA, lastB);
        return new ScanDescriptor(template, minNum, maxNum - minNum + 1);
    }
    
    public boolean equals(final Object obj) {
        boolean ret;
        if (!(obj instanceof ScanDescriptor)) { ret = false; }
        else if (obj == this) { ret = true; }
        else {
            final ScanDescriptor that = (ScanDescriptor) obj;
            ret = this.template.equals(that.template)
                && this.startNum == that.startNum
                && this.numFiles == that.numFiles;
        }
        return ret;
    }

    public int hashCode() {
        // Uses the same three fields as equals, so equal descriptors hash alike.
        return 37 * (37 * (37 * 17 + template.hashCode()) + startNum) + numFiles;
    }

    /**
     * Compare based on filename template first, then start number, then number of files.
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(final Object o) {
        final ScanDescriptor that = (ScanDescriptor) o;
        // Templates are ordered by their toString text, so two templates with the same text fall
        // through to the number comparisons.
        int ret = this.template.toString().compareTo(that.template.toString());
        if (ret == 0) { ret = this.startNum - that.startNum; }
        if (ret == 0) { ret = this.numFiles - that.numFiles; }
        return ret;
    }    
}

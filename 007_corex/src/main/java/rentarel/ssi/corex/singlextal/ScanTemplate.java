package rentarel.ssi.corex.singlextal;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

import rentarel.ssi.core.util.PathResolver;
import rentarel.ssi.core.util.SequenceString;

/** 
 * A class to support scan templates.  Objects of this class specify the naming 
 * convention that a data set uses.  At their heart, they specify the location
 * of a scan, and the naming convention to use to generate files for the scan.
 *<pre>
 * scanTemplate := parent_path  base  extension  # digitCount
 *</pre>
 *
 */

public class ScanTemplate implements Comparable
{
	/**
	 * All fields are final. parent is "" when there is no directory, and base and extension are
	 * never null.
	 */
	private final String parent;
	private final String base;
	private final String extension;
	private final int numPlaces;
	
	/** The regular expression that matches the screen scan template */
	private static final String SCREEN_PATTERN = ".*([Ss][Cc][Rr][Ee][Ee][Nn])[^\\\\/]*";
	
/********************************************************************/
    public static void main(String[] args) throws IOException
    {
    	ScanTemplate st3 = ScanTemplate.createFromFilename("C:/data/CCD_AFC8/Cytidine/cytidine0001.img");
    	
    	System.out.println(st3.equals(ScanTemplate.createCopy(st3)));
    	
    	System.out.println(st3.equals(ScanTemplate.createFromTemplate(st3.toString())));
    }
/********************************************************************/
	
	/**
	 * Construct a new template from each of the parent path, basename, and
	 * extension.
	 * 
	 * WARNING --- use a factory method...
	 * 
	 * @param parent the path fragment under which the template fits
	 * @param base the base filename for the scan (all files in the scan 
	 *  generated using this template will share the same base ) 
	 * @param extension the scan extension for the files generated from this 
	 * scan
	 * @param numPlaces zero padding is added as necessary to sequence numbers so
	 * that each representation in numeric form takes at least this many digits
	 * (and thus this number of places).
	 */
	private ScanTemplate(String parent, String base, String extension, int numPlaces)
	{
		// numPlaces is not checked. A null parent becomes "" so that length(), hashCode() and path
		// building never see null.
		if ((base == null) || (extension == null))
			throw new IllegalArgumentException();
		if (parent == null) parent = "";
		
		this.parent = parent;
		this.base = base;
		this.extension = extension;
		this.numPlaces = numPlaces;
	}
	
	public ScanTemplate deriveWithNewParent(String newParent)
	{
		// A null newParent becomes "" through the constructor.
		return new ScanTemplate(newParent, base, extension, numPlaces);
	}
	
	/** 
	 * Returns a copy of this scan template with the parent made absolute.  If 
	 * the parent is empty or relative, then it is resolved against the given 
	 * argument.  If the parent is, itself absolute, then it remains unchanged.
	 */
	public ScanTemplate deriveAbsolute(File absoluteParent)
	{
		if (absoluteParent == null || !absoluteParent.isAbsolute())
			throw new IllegalArgumentException("absoluteParent must be non-null and absolute");
		
		String p = parent;
		
		// An empty parent resolves to absoluteParent itself. A parent of "sub" against /data gives
		// /data/sub.
		if (parent.length() == 0 || !(new File(parent).isAbsolute()) )
			p = new File(absoluteParent, parent).toString();
		
		return new ScanTemplate(p, base, extension, numPlaces);
	}
	
	/** 
	 * Returns a copy of this scan template with its path resolved by the 
	 * PathResolver.
	 */
	public ScanTemplate deriveAbsolute()
	{
		// The path goes through the '?' pattern string, so the resolved result is re-split by
		// createFromTemplate.
		return createFromTemplate(PathResolver.resolve(toFile()).toString());
	}
	
	/** 
	 * Returns a copy of this scan template with the parent made relative to the 
	 * given argument
	 */
	public ScanTemplate deriveRelative(File parent)
	{
		if (parent == null)
			throw new IllegalArgumentException("parent must be non-null");
		
		String p = this.parent;
		
		try
		{
			// This is a prefix test on canonical paths. For example, /data against /data/run1
			// leaves "/run1" with its leading separator. If canonicalization fails, or the parent
			// is not a prefix, the parent is kept.
			String ps = parent.getCanonicalPath();
			String st = new File(this.parent).getCanonicalPath();
			
			if (st.indexOf(ps) == 0)
				p = st.substring(ps.length());
		}
		catch (IOException e)	{}
		
		return new ScanTemplate(p, base, extension, numPlaces);
	}
	
	public ScanTemplate deriveWithNewBase(String newBase)
	{
		return new ScanTemplate(parent, newBase, extension, numPlaces);
	}	
	
	public ScanTemplate deriveWithNewExtension(String newExtension)
	{
		return new ScanTemplate(parent, base, newExtension, numPlaces);
	}
	
	public ScanTemplate derive(int newNumPlaces)
	{
		return new ScanTemplate(parent, base, extension, newNumPlaces);
	}

	/** Determines whether this scan template can produce the given file. */
	public boolean matches(String path)
	{
		return matches(new File(path));
	}
	
	/** Determines whether this scan template can produce the given file. */
	public boolean matches(File file)
	{
		// Parents compare as File paths, so a relative and an absolute form of the same directory
		// differ; getMatching normalizes the parent for this reason.
		if (!getParentFile().equals(file.getParentFile()))
			return false;
		
		String fileName = file.getName();
		
		// The name must be base, then exactly numPlaces characters, then extension. For example,
		// base "cyt", 4 places and ".img" accept "cyt0001.img".
		if (fileName.length() < base.length() + numPlaces + extension.length() ||
			!fileName.substring(0, base.length()).equals(base) ||
			!fileName.substring(base.length() + numPlaces).equals(extension))
			return false;
		
		String sn = fileName.substring(base.length(), base.length() + numPlaces);
		
		for (int i = 0; i < sn.length(); i++)
			if (Character.digit(sn.charAt(i), 10) < 0)
				return false;
		
		return true;
	}
    
    /** 
     * Returns all the files in the folder of this scan that are part of this scan.
     * The given parent is used when this template's parent is empty or relative.
     */
    public File[] getMatching(File parent)
    {
        File parentDir = getParentFile();
        
        // Use the specified argument if this scan template didn't have an
        // absolute parent.
        if (this.parent.length() == 0 || !parentDir.isAbsolute())
              parentDir = new File(parent, parentDir.toString());
        
        // A missing directory gives no matches instead of an error.
        if (!parentDir.exists())
            return new File[0];
                      
        // Make any relative paths in this scan template relative to the given
        // parent.  N.B. The reason that we want to do this is so that comparisons
        // in the accept() method in the anonymous class below are consistent.
        ScanTemplate t2 = deriveWithNewParent(parentDir.toString());

        // Filter files based on this now-normalized relative template
        File[] matching = parentDir.listFiles(new FileFilter() {
            public boolean accept(File f)
            {
                return t2.matches(f);
            }
        });    

        // listFiles returns null for a non-directory or an I/O error, and that case is treated as
        // no matches. Results are sorted by path name.
        if (matching != null)
            Arrays.sort(matching);
        else
            matching = new File[0];
        
        return matching;
    }
    
	/** 
     * Returns all the files in this scan.  Rules: first, all *files* in the 
     * parent directory **of this scan template** are examined to see if they 
     * match this scan template.  Second, the sequence number of each matching
     * file is extracted.  Third, all matching files that have a sequence 
     * number contained within the specified sequence are returned.
     */
    public File[] getMatching(SequenceString st)
    {
        File parentDir = getParentFile();
        
        // The absolute-parent requirement is checked only when assertions are enabled.
        assert(parentDir.isAbsolute());
        
        if (!parentDir.exists())
            return new File[0];
            
        // Make any relative paths in this scan template absolute
        ScanTemplate t2 = deriveWithNewParent(parentDir.toString());

        // Filter files based on this template
        File[] matching = parentDir.listFiles(new FileFilter() {
            public boolean accept(File f)
            {
                // The && short-circuits, so getSeqNum runs only on names that already matched and
                // cannot throw here.
                if (t2.matches(f) && st.contains(getSeqNum(f)))
                    return true;
                
                return false;
            }
        });    
        
        if (matching != null)
        	Arrays.sort(matching);
        else
        	matching = new File[0];
        
        return matching;
    }
	
	/** Extracts the sequence numbers from files matching this template */
	public int getSeqNum(String filename)
	{
		return getSeqNum(new File(filename));
	}
		
	/** Extracts the sequence numbers from files matching this template */
	public int getSeqNum(File f)
	{
		// With zero places every file has sequence number 0, and the name is not checked.
		if (numPlaces == 0)
			return 0;
		
		String filename = f.getName();
		
		// A name shorter than base throws StringIndexOutOfBoundsException before this check can
		// raise IllegalArgumentException.
		if (!(filename.substring(0, base.length()).equals(base) &&
			  filename.substring(base.length() + numPlaces).equals(extension)))
			throw new IllegalArgumentException(
					f.toString() + " doesn't match scan template \"" + this.toString() + "\"");
					
		String sn = filename.substring(base.length(), base.length() + numPlaces);
		
		int snint = 0;
		
		for (int i = 0; i < sn.length(); i++)
		{
			int dignum = Character.digit(sn.charAt(i), 10);
			
			if (dignum < 0)
				throw new IllegalArgumentException(
					f.toString() + " doesn't match scan template \"" + this.toString() + 
					"\": characters in ? mask section have no numeric value");
					
			// Digits accumulate left to right, so "0042" gives 42 and leading zeros are dropped.
			snint = snint*10 + dignum;
		}
		
		return snint; 
	}
	
	/** Indicates whether the given sequence number will fit in this scan 
	 * template. */
	public boolean isValidSeqNum(int seqNum)
	{
		// 4 places accept up to 9999. A minus sign counts as a place, so -1 fits in 2 places;
		// buildFilename rejects it separately.
		return String.valueOf(seqNum).length() <= numPlaces;		
	}
	
	/** Generates a file using this template and the given sequence number */
	public File buildFile(int seqNum)
	{
		return new File(buildFilename(seqNum));
	}

	/** Generates the path to the thumbnail associated with the given file */
	public static File buildThumbnail(File file)
	{
		ScanTemplate st = ScanTemplate.createFromFilename(file.toString());
		return st.buildThumbnail(st.getSeqNum(file));
	}

	/** Generates the path to the thumbnail associated with this sequence number */
	public File buildThumbnail(int seqNum)
	{
		// The whole extension is replaced, so cyt0001.img becomes cyt0001_thm.jpg.
		ScanTemplate st = deriveWithNewExtension("_thm.jpg");
		return st.buildFile(seqNum);
	}

	/** Generates a filename string using this template and the given 
	 * sequence number */
	public String buildFilename(int seqNum)
	{
		// With zero places the sequence number is ignored and never validated.
		if (numPlaces == 0)
			return safeCreate(parent, base + extension).toString();
			
		if (!isValidSeqNum(seqNum))
			throw new IllegalArgumentException(seqNum + " exceeds the allowable number of places (" + numPlaces +  ")");
			
		if (seqNum < 0)
			throw new IllegalArgumentException(seqNum + " is negative");
		
		// Generate padding pattern string
		char[] pad = new char[numPlaces];
		// A pattern of numPlaces zeros pads the number, so 42 with 4 places becomes "0042".
		Arrays.fill(pad, '0');
		DecimalFormat decimalFormat = new DecimalFormat(new String(pad));

        return safeCreate(parent, base + decimalFormat.format(seqNum) + extension).toString();
	}
	
	private File safeCreate(String parentPath, String filename)
	{
		// File("", name) would resolve against the default parent directory, so an empty parent
		// must give a bare relative name instead.
		if (parentPath.length() == 0)
			return new File(filename);
		else
			return new File(parentPath, filename);
	}
	
	/** Converts the template to a file (actually a pattern) */
	public File toFile()
	{
		if (numPlaces == 0)
			return safeCreate(parent, base + extension);
		else
		{
			char[] pad = new char[numPlaces];
			Arrays.fill(pad, '?');
			
			return safeCreate(parent, base + new String(pad) + extension);
		}
	}	
	
	/** Gets the portion of the template representing the parent directory*/
	public String getParent()
	{
		return parent;
	}
	
	/** 
	 * Gets the parent directory of the template as a file object.  Note: 
	 * you should be aware that the abstract pathname of the parent directory
	 * (as returned by this method) may be relative to the current working
	 * directory, etc.
	 */
	public File getParentFile()
	{
		return (new File(parent));
	}
	
	/**
	 * Returns an absolute file object representing the parent directory of this
	 * scan template.  If null or a non-absolute "defaultParent" is specified
	 * then an IllegalArgumentException will be thrown.  If ScanTemplate already
	 * had an absolute pathname for the parent then this value is returned.  If the
	 * ScanTemplate's parent is empty or relative, then this will be resolved against 
	 * the given argument.  N.B. passing the current working directory as the 
	 * argument is a good default
	 */
	public File getParentFileAbsolute(File defaultParent) throws IllegalArgumentException
	{
		if (defaultParent == null)
			throw new IllegalArgumentException("defaultParent is null");
		
		if (!defaultParent.isAbsolute())
			throw new IllegalArgumentException("defaultParent is not absolute");
		
		File parentDir = getParentFile();
		
        if (this.parent.length() == 0 || !parentDir.isAbsolute())
              parentDir = new File(defaultParent, parentDir.toString());		
		
		return parentDir;
	}	
	
	/** Gets the width (in digits, including padding) of the sequence number */
	public int getNumPlaces()
	{
		return numPlaces;
	}
	
	/** Gets the file name portion of the template: the base, a '?' mask 
	 * representing the sequence number, and the extension */
	public String getName()
	{
		char[] pad = new char[numPlaces];
		Arrays.fill(pad, '?');
		return base + new String(pad) + extension;
	}
	
	/** Gets the parent path joined with the base filename of the template. */
	public String getBase()
	{
		return safeCreate(parent, base).toString();
	}

	/** Gets the template extension */
	public String getExtension()
	{
		return extension;
	}
	
	/** Gets the base filename portion of the template base */
	public String getBaseName()
	{
		return base;
	}

    public boolean equals(Object obj)
	{
		if (!(obj instanceof ScanTemplate))
			return false;
	    
    	ScanTemplate st2 = (ScanTemplate)obj;
    	
    	return getParentFile().equals(st2.getParentFile()) &&
				this.base.equals(st2.base) &&
				this.extension.equals(st2.extension) &&
				this.numPlaces == st2.numPlaces;
	}

	public int hashCode()
	{
		int result = 17;
		result = 37 * result + getParentFile().hashCode();
		result = 37 * result + base.hashCode();
		result = 37 * result + extension.hashCode();
		result = 37 * result + numPlaces;
	    return result;
	}

    /** Produces a human-readable string suitable for display. */
	public String toString()
	{
		char[] pad = new char[numPlaces];
		Arrays.fill(pad, '?');
		return safeCreate(parent, base + new String(pad) + extension).toString();
	}

	/** 
	 * Scan templates are ordered in the alphabetic order of their parents.  
     * Within a parent, screen scans are ordered before the other scans, the
     * scan templates are otherwise compared according to their base, and the 
     * full template string is used to break ties.
	 */
	public int compareTo(Object o)
	{
        ScanTemplate t1 = this;
        ScanTemplate t2 = (ScanTemplate)o;
		        
        // The raw parent strings are compared first, so only templates with identical parent text
        // reach the base rules.
        int result = t1.getParent().compareTo(t2.getParent());
        
        if (result == 0 && !t1.getBaseName().equals(t2.getBaseName()))
        {
            // A base containing "screen" in any case sorts first, so "screen_a" comes before "aaa"
            // in the same parent.
            if (t1.getBaseName().matches(SCREEN_PATTERN) && !t2.getBaseName().matches(SCREEN_PATTERN))
                result = -1;
            else if (!t1.getBaseName().matches(SCREEN_PATTERN) && t2.getBaseName().matches(SCREEN_PATTERN))
                result = 1;
            else
                result = t1.getBaseName().compareTo(t2.getBaseName());
        }

        // The full string breaks ties between templates sharing a base but differing in extension
        // or width.
        if (result == 0)
            result = t1.toString().compareTo(t2.toString());
        
        return result;
	}
	
   /**
    * Create scan template from a filename, determining the length of the
    * sequence number from the digits in the name.
	*/
	public static ScanTemplate createFromFilename(String filename)
	{
		// -1 means the width is taken from the trailing digits, up to 4 of them.
		return createFromFilename(filename, -1);
	}
	
	/**
	 * Create scan template from a filename and a length of the sequence number
	*/
	public static ScanTemplate createFromFilename(String filename, int snl)
	{
		if (filename == null)
			throw new IllegalArgumentException();
			
		// An empty filename gives a template with every part empty and zero places.
		if (filename.length() == 0)
			return new ScanTemplate("", "", "", 0);
		
		// For platform independence, we forcibly replace the '\' and '/' characters	
		filename = filename.replace('\\', File.separatorChar);
        filename = filename.replace('/',  File.separatorChar);
        
        // Determine parent directory component
        File f = new File(filename);
        
        File parentDirPath = f.getParentFile();
        String parentDir = "";
        
        if (parentDirPath != null)
        	parentDir = parentDirPath.toString();
        	
       // Determine basename component 
        String file = f.getName();
        int rightEnd, leftEnd;
		rightEnd = file.length() - 1;
		leftEnd = 0;
		
		// A trailing .marNNNN or .pckNNNN suffix belongs to the extension,
		// so the digit search starts before it.
		if (file.toLowerCase().indexOf(".mar") != -1)
		{
			// Only a suffix of exactly 8 characters ending the name counts. For "x001.mar3450",
			// ".mar" starts at length-8, so the digit search starts at that dot and "3450" stays
			// in the extension. Only the first ".mar" occurrence is examined.
			int index = file.toLowerCase().indexOf(".mar");

			// file.mar3450: find if .mar3450 appears at the end of string
			if (index == (file.length()-8))
			{
				rightEnd = index;
			}
			
		}
		else if (file.toLowerCase().indexOf(".pck") != -1)
		{
			int index = file.toLowerCase().indexOf(".pck");

			// file.pck3450: find if .pck3450 appears at the end of string
			if (index == (file.length()-8))
			{
				rightEnd = index;
			}
		}
				
		int i;
		
		// Find the last digit
		for (i = rightEnd; i >= leftEnd && !Character.isDigit(file.charAt(i)); i--)
		{
			if ((i <= snl) && (snl != -1))
				throw new IllegalArgumentException(file + " does not have any digits");
		}
	
		// With no digit, the whole name becomes the base with no extension and zero places.
		if ((i == -1) && (snl==-1))
			return new ScanTemplate(parentDir, file, "", 0);
		else if (snl==-1)
		{
			/* Determine sequence number length */
            // a MAX of 4 digits
			snl = 0;
			int d;
			for (d = i; d >= leftEnd; d--)
			{
				if (Character.isDigit(file.charAt(d)))
				{
					snl++;
					if (snl==4) break;
					continue;
				}
	
				break;
			}
		}
		
		String extension = file.substring(i + 1);
		String basename = file.substring(leftEnd, i - snl + 1);
	
        return new ScanTemplate(parentDir, basename, extension, snl);
	}
	
	/** Creates a scan template from a filename.  The template filename
	 * is expected to already be in its final form (i.e. with ? marks);
	 * the 'file' may not exist yet. */
	public static ScanTemplate createFromTemplate(String filename)
	{
		if ((filename == null) || (filename.length() == 0))
			throw new IllegalArgumentException("A non-empty filename is required to build a scan template");
			
		// For platform independence, we forcibly replace the '\' and '/' characters	
		filename = filename.replace('\\', File.separatorChar);
        filename = filename.replace('/',  File.separatorChar);

        // Determine parent directory component
        File f = new File(filename);
        
        File parentDirPath = f.getParentFile();
        String parentDir = "";
        
        if (parentDirPath != null)
        	parentDir = parentDirPath.toString();
        	
       // Determine basename component 
        String file = f.getName();
		
		if (file.length() == 0)
			return new ScanTemplate(parentDir, "", "", 0);
		
		int last = file.length() - 1;
	
		int i;
		
		// The search runs right to left for the last '?'. If there is none, the name is split at
		// its last dot, so "a.b.img" gives base "a.b" and extension ".img" with zero places.
		for (i = last; file.charAt(i) != '?'; i--)
		{
			if (i <= 0)
			{
				int j = file.lastIndexOf('.');
								
				if (j != -1)
				{
					String sxtn = file.substring(j);
					String bn = file.substring(0, j);
					    
					return new ScanTemplate(parentDir, bn, sxtn, 0);
				}
				
				return new ScanTemplate(parentDir, file, "", 0);
			}
		}
			
		/* Determine the parts of the template */

		int snl = 0;

		int d;
		
		// Only the contiguous run of '?' counts. "cyt????.img" gives base "cyt", 4 places and
		// ".img".
		for (d = i; d >= 0; d--)
		{
			if (file.charAt(d) != '?')
				break;
			
			snl++;
		}
		
		String sxtn = file.substring(i + 1);
		String bn = file.substring(0, i - snl + 1);

        return new ScanTemplate(parentDir, bn, sxtn, snl);
	}
	
	public static ScanTemplate createCopy(ScanTemplate scnTemplate)
	{
		// All fields are immutable strings and an int, so sharing them in the copy is sufficient.
		return new ScanTemplate(scnTemplate.parent,
                                    scnTemplate.base,
                                    scnTemplate.extension,  
                                    scnTemplate.numPlaces);
	}
	
	/** Creates a template from the component parts */
	public static ScanTemplate create(String parent, String base, String extension, int numPlaces)
	{
		// This public factory is the one the bean persistence delegate calls.
		return new ScanTemplate(parent, base, extension, numPlaces);
	}
	
	/** An exception signaling that a scan-naming format exception has occurred */
	public static class FormatException extends Exception
	{
	    public FormatException()
        {
            super();
        }
        
        public FormatException(String message)
        {
            super(message);
        }
        
        public FormatException(String message, Throwable cause)
        {
            super(message, cause);
        }
        
        public FormatException(Throwable cause)
        {
            super(cause);
        }
	}

}

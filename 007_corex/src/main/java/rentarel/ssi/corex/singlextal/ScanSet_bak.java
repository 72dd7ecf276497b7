package rentarel.ssi.corex.singlextal;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * A class to support lists of scans (ScanTemplate & Set structures).
 * The order of scans within a set is kept as given.
 */ 
public class ScanSet_bak
{
	private ScanDescriptor[] sets;
	
	/**
	 * Caches keyed by template. setsByTemplate holds each template's descriptors in the order they
	 * were added. filesByTemplate and numbersByTemplate memoize getFiles and getSequenceNumbers,
	 * so their entries must be removed whenever a template's descriptor list changes.
	 */
	private final transient HashMap setsByTemplate = new HashMap();
	private final transient HashMap filesByTemplate = new HashMap();
	private final transient HashMap numbersByTemplate = new HashMap();
	
	protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	public ScanSet_bak(ScanDescriptor[] fileSets)
	{
	    // Make a copy of the array
	    sets = (ScanDescriptor[])(ScanDescriptor[])fileSets.clone();
	    
	    // Build a map to the filesets by template
	    for (int i = 0; i < fileSets.length; i++)
	        updateSetsByTemplate(fileSets[i]);
	}
	
	/** Populate the setsByTemplate HashMap from the given ScanDescriptor. Note that the original
	 * template of the given descriptor is lost, so this should normally be called to update 
	 * a map entry when there is no change to the template. */
	private void updateSetsByTemplate(ScanDescriptor descriptor)
	{
		// Descriptors with equal templates share one list, and each new descriptor is appended to
		// the end of it.
		ScanTemplate template = descriptor.getTemplate();
	    LinkedList list = (LinkedList)setsByTemplate.get(template);
	    
	    if (list == null)
	    {
	        list = new LinkedList();
	        setsByTemplate.put(template, list);
	    }
	    
	    list.add(descriptor);

	    // Delete stale references
		filesByTemplate.remove(template);
		numbersByTemplate.remove(template);
	}
	
	public ScanTemplate[] getTemplates()
	{
		// The order of the returned templates follows HashMap iteration, not insertion or sort
		// order.
		Set set = setsByTemplate.keySet();
		return (ScanTemplate[])(ScanTemplate[])set.toArray(new ScanTemplate[set.size()]);
	}

	/** Returns the scan filenames associated with a template */
	public File[] getFiles(ScanTemplate template)
	{
		// The cached array itself is returned, so every call gets the same instance until the
		// entry is removed.
		File[] files = (File[])(File[])filesByTemplate.get(template);
		
		if (files == null)
		{
            LinkedList list = (LinkedList)setsByTemplate.get(template);
            
            if (list == null)
            {
                // An unknown template yields an empty array, and that empty array is cached too.
                files = new File[0];
            }
            else
            {
    			LinkedList result = new LinkedList();
    			
    			for (Iterator i = list.iterator(); i.hasNext(); )
    			{
    				ScanDescriptor descriptor = (ScanDescriptor)i.next();
    				
    				result.addAll(Arrays.asList(descriptor.getFiles()));
    			}

    			// Files are concatenated in descriptor order. For example, descriptors with 3 and
    			// 2 files give 5 files.
    			files = (File[])(File[])result.toArray(new File[result.size()]);
            }
            
			filesByTemplate.put(template, files);
		}
		
		return files;
	}
	
	/** Returns the scan seqence numbers associated with a template */
	public int[] getSequenceNumbers(ScanTemplate template)
	{
		int[] numbers = (int[])(int[])numbersByTemplate.get(template);
		
		if (numbers == null)
		{
            LinkedList list = (LinkedList)setsByTemplate.get(template);
            
            if (list == null)
            {
                numbers = new int[0];
            }
            else
            {
    			// The first pass collects each descriptor's numbers and the total count, so the
    			// result is allocated once. For example, lengths 3 and 2 give an array of 5 in
    			// descriptor order. Duplicates across descriptors are kept.
    			int[][] map = new int[list.size()][];
    			int index = 0;
    			int count = 0;
    			
    			for (Iterator i = list.iterator(); i.hasNext(); )
    			{
    				ScanDescriptor descriptor = (ScanDescriptor)i.next();
    				
    				map[index] = descriptor.getFileNumbers();
    				count += map[index].length;
    				index++;
    			}
    			
    			numbers = new int[count];
    			count = 0;
    			
    			for (int i = 0; i < map.length; i++)
    				for (int j = 0; j < map[i].length; j++)
    					numbers[count++] = map[i][j];
                    
            }
	
			numbersByTemplate.put(template, numbers);
		}

		return numbers;
	}
	
	/** Returns all the fileset descriptors */
	public ScanDescriptor[] getFileSets()
	{
		// Only the array is copied; the descriptors are shared with this set.
		return (ScanDescriptor[])(ScanDescriptor[])sets.clone();
	}
	
    /** Returns a particular fileset */
	public ScanDescriptor getFileSets(int set)
	{
		// An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
		return sets[set];
	}
	
	/** 
     * Sets the fileset descriptors for this scan list.
     * 
     * @param fileSets
     */
    public void setFileSets(ScanDescriptor[] fileSets)
    {
    	// Overlap is checked only when assertions are enabled; otherwise overlapping descriptors
    	// are accepted.
    	assert !fileSetsOverlap(fileSets);
    	
	    // The previous array is kept as the event's old value.
	    ScanDescriptor[] oldSets = sets;

	    // Make a copy of the array
	    sets = (ScanDescriptor[])(ScanDescriptor[])fileSets.clone();

	    // Clear maps
	    setsByTemplate.clear();
	    filesByTemplate.clear();
	    numbersByTemplate.clear();
	    
	    // Build a map to the filesets by template
	    for (int i = 0; i < sets.length; i++)
	        updateSetsByTemplate(sets[i]);
	    
	    // The old and new arrays are distinct objects, so PropertyChangeSupport does not treat
	    // them as equal and the event is delivered.
	    pcs.firePropertyChange("fileSets", oldSets, sets);
	}
    
    /** 
     *  Sets a particular scan of the set
     *  
     */
    public void setFileSets(ScanDescriptor sds, int scanID)
    {
    	// Note: we will *NOT* check for overlap
    	
    	// Additionally we will keep things minimalist and just report changes of the sds
    	
    	ScanDescriptor old = sets[scanID];
    	LinkedList oldList = (LinkedList)setsByTemplate.get(old.getTemplate());
    	if (oldList != null)
    	{
    		oldList.remove(old);
    		if (oldList.isEmpty())
    			setsByTemplate.remove(old.getTemplate());
    	}
    	filesByTemplate.remove(old.getTemplate());
    	numbersByTemplate.remove(old.getTemplate());
    	
    	updateSetsByTemplate(sds);
    	// scanID must be a valid index; the array length never changes here.
    	sets[scanID] = sds;
    	
    	// A null old value makes the event fire even though the array was modified in place and is
    	// the same instance as before.
    	pcs.firePropertyChange("fileSets", null, sets);
    }

    /** Check whether any of the given fileset descriptors overlap. */
    private boolean fileSetsOverlap(ScanDescriptor[] fileSets)
    {
	    // This compares every pair once. Empty or single-element arrays never overlap.
	    for (int i = 0; i < fileSets.length; i++)
	      for (int j = i + 1; j < fileSets.length; j++)
	        if (fileSets[i].overlaps(fileSets[j]))
	          return true;
	    
	    return false;
    }
    
    /** 
     * Adds the file to the list of files.  If the template associated with the 
     * file is already in this list, then the existing set for the template will
     * be coalesced with this file.
     */
    public void addScan(ScanDescriptor fileSet)
    {
        addScan(fileSet, true);
    }
    
    /** 
     * Adds the files to the list of files (that contain template associated with the 
     * file).  If the template associated with the 
     * file is already in this list, then the existing set for the template will
     * be coalesced with this file.
     *
     * Also, fires only one PropetyChangeEvent for all of the fileSets
     */
    public void addScans(ScanDescriptor[] fileSets)
    {
    	for (int i = 0; i < fileSets.length; i++)
    	{
    		// Only the last addition fires. Its old value is the array after the earlier
    		// additions, not the array before the call. An empty argument fires nothing.
    		addScan(fileSets[i], (i==fileSets.length-1));
    	}
    }
    
    
    /**
     * Adds or coalesces the given file set, firing a property change event
     * only if fireEvent is set.
     */
    private void addScan(ScanDescriptor fileSet, boolean fireEvent)
    {
        // The array is rebuilt. An overlapping descriptor is merged into the first existing
        // descriptor it overlaps and keeps that position. A descriptor with no overlap is appended
        // at the end.
        LinkedList l = new LinkedList();
            
        for (int i = 0; i < sets.length; i++)
        {
            if (fileSet != null && sets[i].overlaps(fileSet))
            {
                ScanDescriptor merged = sets[i].coalesce(fileSet);
                l.add(merged);
                LinkedList list = (LinkedList)setsByTemplate.get(sets[i].getTemplate());
                list.set(list.indexOf(sets[i]), merged);
                filesByTemplate.remove(fileSet.getTemplate());     // Delete stale references                    
                numbersByTemplate.remove(fileSet.getTemplate());
                // Clearing fileSet means later overlapping entries are copied unchanged, so at
                // most one coalesce happens per call.
                fileSet = null;
            }
            else
                l.add(sets[i]);
        }
        
        // A null argument leaves the contents unchanged, but a new array is still built and the
        // event still fires.
        if (fileSet != null)
        {
            l.add(fileSet);
            updateSetsByTemplate(fileSet);
        }
            
        ScanDescriptor[] oldSets = sets;
        sets = (ScanDescriptor[])l.toArray(new ScanDescriptor[l.size()]);

        if (fireEvent) {pcs.firePropertyChange("fileSets", oldSets, sets);}
    }
	
	/** 
     * Returns the ScanDescriptor for the given template and sequence number
     * or null if it is not part of this scan set.
     */
    public ScanDescriptor getScan(ScanTemplate template, int seqNum)
    {
        // Returns the first descriptor, in array order, whose template matches and which contains
        // seqNum.
        for (int i = 0; i < sets.length; i++)
            if (sets[i].getTemplate().equals(template) && sets[i].contains(seqNum))
                return sets[i];
        
        return null;
    }
    
    /** Tests if the given template is part of this scan set. */
    public boolean containsTemplate(ScanTemplate template)
    {
        for (int i = 0; i < sets.length; i++)
            if (sets[i].getTemplate().equals(template))
                return true;
        
        return false;
    }
    
    /** Tests if the given file is part of this scan set. */
    public boolean containsFile(File f)
    {
		for (int i = 0; i < sets.length; i++)
			if (sets[i].contains(f))
				return true;
				
		return false;    
    }
    
    /** Tests if the given ScanDescriptor is part of this scan set */
    public boolean containsScan(ScanDescriptor sd)
    {
		for (int i = 0; i < sets.length; i++)
			if (sets[i].equals(sd))
				return true;
				
		return false;    
    }
    
	/** Two sets are considered equal if they have the same number of parts and each part is equal. */
	public boolean equals(Object obj)
	{
		// Equality is order sensitive: the same descriptors in a different order are not equal.
		// Listeners and caches are not compared.
		if (!(obj instanceof ScanSet_bak))
			return false;
	    
		ScanSet_bak sl2 = (ScanSet_bak)obj;
	    
	    if (sets.length != sl2.sets.length)
			return false;
	    
	    for (int i = 0; i < sets.length; i++)
	    {
	        if (!sets[i].equals(sl2.sets[i]))
	            return false;
	    }
		
		return true;
	}

	/** Hash code for a scan set iterates across all parts. */
	public int hashCode()
	{
		// Each part is folded in order, matching the order sensitivity of equals. For example, a
		// single part with hash h gives 37*17 + h = 629 + h.
		int result = 17;
	    
		for (int i = 0; i < sets.length; i++)
	    	result = 37 * result + sets[i].hashCode();

	    return result;
	}

	/** Subscribe to all changes to this class */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(listener);
	}
	
	/** Subscribe to changes for a named properties of this class.
	 */
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	/** Unsubscribe from all changes to this class */
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		pcs.removePropertyChangeListener(listener);
	}
	
	/** Unsubscribe from changes for a named properties of this class. */
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener)
	{
		pcs.removePropertyChangeListener(propertyName, listener);
	}
}

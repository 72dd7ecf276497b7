/*
 * Set of ScanDescriptors kept in a TreeSet; adding a descriptor merges it with the overlapping
 * descriptors of the same template instead of storing both. Beside the set it keeps a per-template
 * index of descriptors, plus caches of each template's files and image numbers that are built on
 * first request. Every add or removal updates the index and drops that template's caches, so the
 * next query rebuilds them. Queries by template and by image number read the index, and each
 * changing Set method notifies ChangeListeners afterwards.
 */
package rentarel.ssi.corex.singlextal;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.core.util.SequenceString;

/**
 *  A set of scans, indexed for File lookups.
 */
public class ScanSet implements Set {

    public static final String FILE_SETS_PROPERTY = "fileSets";


    // The "Set" interface fields ===================================================
    private final Set scans;


    // Cached for performance / convenience.
    private final transient HashMap scansByTemplate;    // ScanTemplate -> LinkedList<ScanDescriptor>
    /**
     * Filled by getFiles; cleared for a template whenever that template's descriptors change.
     */
    private final transient HashMap filesByTemplate;    // ScanTemplate -> File[]
    /**
     * Filled by getSequenceNumbers and cleared under the same rule as filesByTemplate.
     */
    private final transient HashMap numbersByTemplate;    // ScanTemplate -> int[]
    

    /**
     * Holds only ChangeListeners, since addChangeListener is the only way in; fireStateChanged
     * relies on that cast.
     */
    private final ListenerList listeners;



    public ScanSet() {
        scans = new TreeSet();
        scansByTemplate = new HashMap();
        filesByTemplate = new HashMap();
        numbersByTemplate = new HashMap();
        listeners = new ListenerList();
    }

    public ScanSet(Collection collection) {
        scans = new TreeSet();
        scansByTemplate = new HashMap();
        filesByTemplate = new HashMap();
        numbersByTemplate = new HashMap();
        listeners = new ListenerList();

        addAll(collection);
    }
 
    /**
     * Any change to a template's descriptors makes its cached file and number arrays stale, so
     * both are dropped here.
     */
    private void addToScansByTemplate(ScanDescriptor sd) {
        final ScanTemplate t = sd.getTemplate();
        LinkedList l = (LinkedList) scansByTemplate.get(t);
        if (l == null) {
            l = new LinkedList();
            scansByTemplate.put(t, l);
        }
        l.add(sd);
        filesByTemplate.remove(t);
        numbersByTemplate.remove(t);
    }
    
    
    /**
     * Drops sd from its template's entry, the entry itself once empty, and that template's caches.
     */
    private void removeFromScansByTemplate(ScanDescriptor sd) {
        final ScanTemplate t = sd.getTemplate();
        final LinkedList l = (LinkedList) scansByTemplate.get(t);
        if (l != null) {
            l.remove(sd);
            if (l.isEmpty()) {
                scansByTemplate.remove(t);
            }
        }
        filesByTemplate.remove(t);
        numbersByTemplate.remove(t);
    }
    
    
    public ScanTemplate[] getTemplates() {
        final Set s = scansByTemplate.keySet();
        return (ScanTemplate[]) s.toArray(new ScanTemplate[s.size()]);
    }
    
    
    /**
     * Returns an array of all files for a given template in this set.
     * The array is cached internally.  
     */
    public File[] getFiles(final ScanTemplate template) {
        // The cached array itself is returned, not a copy, so a change a caller makes to it is
        // seen by later calls.
        File[] files = (File[]) filesByTemplate.get(template);
        if (files == null) {
            final LinkedList l = (LinkedList) scansByTemplate.get(template);
            // An unknown template caches an empty array, which is dropped again once a descriptor
            // of that template is added.
            if (l == null) {
                files = new File[0];
            } else {
                final LinkedList linkList = new LinkedList();
                
                // Files are joined in the order of the index list: insertion order, unless
                // getScan(template) has sorted it.
                for (Iterator iter = l.iterator(); iter.hasNext();) {
                    ScanDescriptor sds = (ScanDescriptor) iter.next();
                    linkList.addAll(Arrays.asList(sds.getFiles()));
                }

                files = (File[]) linkList.toArray(new File[linkList.size()]);
            }
            filesByTemplate.put(template, files);
        }

        return files;
    }    
    
    public int[] getSequenceNumbers(final ScanTemplate template) {
        int[] numbers = (int[]) numbersByTemplate.get(template);
        if (numbers == null) {
            final LinkedList l = (LinkedList) scansByTemplate.get(template);
            if (l == null) {
                numbers = new int[0];
            } else {
                final LinkedList linkList = new LinkedList();
                for (Iterator iter = l.iterator(); iter.hasNext();) {
                    ScanDescriptor sds = (ScanDescriptor) iter.next();
                    linkList.add(sds.getFileNumbers());
                }
                
                // Joins each descriptor's numbers in list order: runs 5-7 then 10-11 give {5, 6,
                // 7, 10, 11}.
                final int[][] numArrays = (int[][]) linkList.toArray(new int[linkList.size()][]);
                int totalSize = 0;
                for (int i = 0; i < numArrays.length; ++i) {
                    totalSize += numArrays[i].length;
                }
                
                numbers = new int[totalSize];

                int index = 0;
                for (int i = 0; i < numArrays.length; ++i) {
                    for (int j = 0; j < numArrays[i].length; ++j) {
                        numbers[index] = numArrays[i][j];
                        ++index;
                    }
                }                  
            }
            // Cached and returned without copying, as in getFiles.
            numbersByTemplate.put(template, numbers);
        }
        return numbers;
    }    
    
    public SequenceString[] getSequenceStringArray(final ScanTemplate template) {
        final SequenceString[] ret;
        // Not cached; builds one SequenceString per descriptor, in index-list order.
        final LinkedList l = (LinkedList) scansByTemplate.get(template);
        if (l == null) {
            ret = new SequenceString[0];
        } else {
            final LinkedList linkList = new LinkedList();
            for (Iterator iter = l.iterator(); iter.hasNext();) {
                ScanDescriptor sds = (ScanDescriptor) iter.next();
                linkList.add(sds.getSequenceString());
            }
            ret = (SequenceString[]) linkList.toArray(new SequenceString[linkList.size()]);
        }
        return ret;        
    }
    
    public SequenceString getSequenceString(final ScanTemplate template) {
        // Starts empty and adds each descriptor's range in turn, so an unknown template yields the
        // empty sequence.
        SequenceString ret = new SequenceString("");
        final LinkedList l = (LinkedList) scansByTemplate.get(template);
        if (l != null) {
            for (Iterator iter = l.iterator(); iter.hasNext();) {
                ScanDescriptor sds = (ScanDescriptor) iter.next();
                ret = ret.add(sds.getSequenceString());
            }
        }
        return ret;        
    }


    private static boolean fileSetsOverlap(final ScanDescriptor[] fileSets) {
        // Tests each pair once and returns true at the first overlapping pair.
        for (int i = 0; i < fileSets.length; ++i) {
            ScanDescriptor fsa = fileSets[i];
            for (int j = i + 1; j < fileSets.length; ++j) {
                ScanDescriptor fsb = fileSets[j];
                if (fsa.overlaps(fsb)) { return true; }
            }
        }
        return false;
    }


    /**
     * An exact duplicate returns false. Otherwise the new descriptor merges with every
     * overlapping one in TreeSet order, or is added as is. For example, {5-7} plus 6-10 becomes
     * {5-10}.
     */
    private boolean addScan(final ScanDescriptor fileSet) {
        assert fileSet != null;

        boolean ret;
        if (scans.contains(fileSet)) {
            ret = false;
        } else {
            // Coalesce scans as necessary.
            ScanDescriptor merged = fileSet;
            // Collects the descriptors that survive; scans is then rebuilt from it rather than
            // edited during iteration.
            final Set modSet = new HashSet();
            for (Iterator iter = scans.iterator(); iter.hasNext();) {
                ScanDescriptor fs = (ScanDescriptor) iter.next();
                // Testing against the growing merged range lets one new descriptor bridge several
                // old ones: with {5-7, 9-12}, adding 6-10 first merges 5-7 into 5-10, then 9-12
                // into 5-12.
                if (fs.overlaps(merged)) {
                    merged = fs.coalesce(merged);
                    // The old descriptor leaves the template's index; the merged one is added
                    // after the loop.
                    removeFromScansByTemplate(fs);
                } else {
                    modSet.add(fs);
                }
            }
            modSet.add(merged);
            addToScansByTemplate(merged);
            // Rebuilding from modSet removes every merged-away descriptor in one step and inserts
            // the merged one in sorted position.
            scans.clear();
            scans.addAll(modSet);
            ret = true;
        }
        return ret;
    }


    public ScanDescriptor getScan(final ScanTemplate template, final int imageNum) {
        ScanDescriptor ret = null;
        
        // Returns the first descriptor of that template, in index-list order, whose range holds
        // imageNum, or null if none does.
        final LinkedList l = (LinkedList) scansByTemplate.get(template);
        if (l != null) {
            for (Iterator iter = l.iterator(); iter.hasNext();) {
                ScanDescriptor sds = (ScanDescriptor) iter.next();
                if (sds.contains(imageNum)) {
                    ret = sds;
                    break;
                }
            }
        }
        return ret;
    }


    public ScanDescriptor getScan(final ScanTemplate template) {
        ScanDescriptor ret = null;
        LinkedList l = (LinkedList) scansByTemplate.get(template);

        if (l != null && l.size() > 0) {
            // Sorts the index list in place, by start number within the template, so later cache
            // rebuilds also follow that order.
            Collections.sort(l);
            ret = (ScanDescriptor) l.get(0);
        }
        return ret;
    }

    public boolean containsTemplate(ScanTemplate scanTemplate) {
        return scansByTemplate.containsKey(scanTemplate);
    }
    
    public boolean containsFile(File file) {
        boolean ret = false;
        // Linear search over all descriptors; each contains(File) call builds that descriptor's
        // file cache on first use.
        for (Iterator iter = scans.iterator(); iter.hasNext();) {
            ScanDescriptor fs = (ScanDescriptor) iter.next();
            if (fs.contains(file)) {
                ret = true;
                break;
            }
        }
        return ret;
    }


    // Methods for the "Set" interface below here

	public boolean add(Object o) {
		// Listeners are notified even when nothing was added; elements other than ScanDescriptor
		// throw ClassCastException.
		boolean ret = addScan((ScanDescriptor) o);
		fireStateChanged();
		return ret;
	}

	public boolean addAll(Collection col) {
        boolean ret = false;
        // Each element goes through the merge logic in turn, and listeners get a single change
        // event at the end.
        for (Iterator keys = col.iterator(); keys.hasNext(); ) {
            ScanDescriptor fs = (ScanDescriptor) keys.next();
            if (addScan(fs)) {
                ret = true;
            }
        }
        fireStateChanged();
        return ret;
    }

	public void clear() {
        scans.clear();
        scansByTemplate.clear();
        numbersByTemplate.clear();
        filesByTemplate.clear();        
        fireStateChanged();
    }

	/**
	 * Membership is checked against the stored descriptors, so a descriptor that was merged into a
	 * larger one when added is no longer contained.
	 */
	public boolean containsAll(Collection col) { return scans.containsAll(col); }

	public boolean isEmpty() { return scans.isEmpty(); }

	public Iterator iterator() {
        return scans.iterator();
    }


	public boolean remove(Object o) {
		// The template index and caches are updated even when o was absent, in which case the
		// result is false.
		final boolean ret = scans.remove(o);
		removeFromScansByTemplate((ScanDescriptor) o);
		fireStateChanged();
		return ret;
	}
	
	
	public boolean removeAll(Collection c) {
		boolean ret = false;
		for (final Iterator iter = c.iterator(); iter.hasNext(); ) {
			final ScanDescriptor fs = (ScanDescriptor) iter.next();
			// The remove call comes first in the OR so it runs for every element, not only until
			// the first success.
			ret = scans.remove(fs) || ret;
			removeFromScansByTemplate(fs);
		}
		
        fireStateChanged();
		return ret;
	}


	public boolean retainAll(Collection c) {
        // ret = true if this list was modified as a result of this call		
		final Set origScans = new HashSet(scans);
		final boolean ret = scans.retainAll(c);
		
		// Update cache.
		if (!ret) { return ret; }
		// What is left in origScans is exactly the removed descriptors. They are
		// dropped from the index.
		origScans.removeAll(c);
		// Leaving early on false skips both the index update and the change event, because nothing
		// was removed.
		for (final Iterator iter = origScans.iterator(); iter.hasNext(); ) {
			final ScanDescriptor fs = (ScanDescriptor) iter.next();
			removeFromScansByTemplate(fs);
		}

        fireStateChanged();			
		return ret;
    }

	public int size() {
		return scans.size();
	}

	public Object[] toArray() { return scans.toArray(); }
	
	public Object[] toArray(Object[] a) { return scans.toArray(a); }

	public boolean contains(Object o) { return scans.contains(o); }
	
	public boolean equals(final Object obj) {
		boolean ret;
		if (!(obj instanceof ScanSet)) { ret = false; }
		else {
		    final ScanSet that = (ScanSet) obj;
		    ret = this.scans.equals(that);
		}
		return ret;
	}
	
	public int hashCode() {
		return scans.hashCode();
	}

    // Methods for the change listener goes here.

    public void addChangeListener(final ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(final ChangeListener l) {
        listeners.remove(l);
    }

    protected void fireStateChanged() {
        // One event, with this set as its source, goes to every listener in registration order.
        final EventListener[] l = listeners.getListenerList();
        final ChangeEvent evt = new ChangeEvent(this);
        for (int i = 0; i < l.length; i++) {
            ((ChangeListener) l[i]).stateChanged(evt);
        }
    }
    
}

/*
 * Presents the plain files of a directory as a Swing list model, followed by files added by hand.
 * The directory listing is rebuilt on each refresh, reset, filter or comparator change, and
 * whenever the MutableDirectory reports a change. Added files survive a refresh but are dropped on
 * such a directory change. Listed entries hold just a file name, while added files keep whatever
 * path they were given, and contains uses this to tell the two apart. Nothing is listed until the
 * first rebuild.
 */
package rentarel.ssi.dtrek.swing;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import rentarel.ssi.core.util.MutableDirectory;

/**
 * Keeps track of all known files.
 */
public class FileListModel extends AbstractListModel {
    
    /**
     * files holds the directory entries in sorted order and addedFiles follows them, so a list
     * index i at or past files.size() maps to addedFiles at i - files.size().
     */
    private final ArrayList files = new ArrayList(),
                            addedFiles = new ArrayList();
    private final MutableDirectory dir;
    
    private FileFilter filter;
    private Comparator comparator;
    
    public FileListModel(MutableDirectory dir) {
        this.dir = dir;
        dir.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) { reset(); }
        });
    }
    
    private boolean isImported(String name) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        return name.indexOf(File.separatorChar) != -1;
    }
    
    /** Sort the items according to this comparator. */
    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
        refresh(); // Sorts again.
    }
    
    /** Only show files that match. */
    public void setFilter(FileFilter filter) {
        this.filter = filter;
        refresh();
    }
    
    /** Rereads the contents of the model's directory, keeping added files. */
    public void refresh() {
        reset(false);
    }
    
    /** Rereads the contents of the model's directory and drops added files. */
    public void reset() {
        reset(true);
    }
    
    /**
     * A null filter accepts every file.
     */
    private void reset(boolean clearAddedFiles) {
        
        files.clear();
        
        if (clearAddedFiles) {
            addedFiles.clear();
        }
        
        File[] f = null;
        final File path = dir.get();
        
        java.io.FileFilter tmp = null;
        // A filter that also implements java.io.FileFilter goes to listFiles directly; otherwise
        // it is wrapped so that the file chooser filter decides.
        if (filter instanceof java.io.FileFilter) {
            tmp = (java.io.FileFilter)filter;
            f = path.listFiles(tmp);
        } else {
            tmp = new java.io.FileFilter() {
                public boolean accept(File f) { return filter == null || filter.accept(f); }
            };
            f = path.listFiles(tmp);
        }
        
        // listFiles returns null if the directory cannot be read, which leaves the listing empty.
        if (f == null) f = new File[0];
        
        // Sorting works on full File objects, before directories are dropped and names are
        // stripped of their path.
        if (comparator != null) {
            Arrays.sort(f, comparator);
        }
        
        for (int i = 0; i < f.length; i++) {
            if (f[i].isDirectory() == false) {
                // Keeping only the name makes each entry relative, which is the form contains
                // expects for listed files.
                files.add(new File(f[i].getName()));
            }
        }
        
        fireContentsChanged(this, 0, getSize());
    }
    
    /** Adds a file to the list. */
    public synchronized void addFile(File name) {
        
        if (name.isAbsolute() == false) {
        }
        
        addedFiles.add(name);
        // The new file is the last element, at index getSize() - 1.
        fireIntervalAdded(this, getSize() - 1, getSize() - 1);
    }
    
    /** Returns true if <code>file</code> is part of the file list (including
     * imported files). */
    public synchronized boolean contains(File file) {
        if (file.isAbsolute()) {
            return addedFiles.contains(file);
        } else {
            return files.contains(file);
        }
    }
    
    public synchronized int getSize() {
        return files.size() + addedFiles.size();
    }
    
    /**
     * Indexes past both lists return null rather than throwing.
     */
    public synchronized Object getElementAt(int index) {
        if (index < files.size()) {
            return files.get(index);
        } else if (index - files.size() < addedFiles.size()) {
            return addedFiles.get(index - files.size());
        }
        return null;
    }
}

/*
 * Represents a directory as a tree node whose child nodes are built lazily. The constructor and
 * refresh list the directory's files, optionally through a filter, and sort them into an array.
 * Child DataNodes are created through the explorer's createDataNode only when a child, an index or
 * the enumeration is first requested. The child count comes from the file array, so the tree can
 * show expand handles before any child node exists.
 */
package rentarel.ssi.explorer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

public class DirNode extends FileNode {

    private final ArrayList children = new ArrayList();

    private final FileFilter filter;

    /**
     * True after each listing until exploreChildren has built one node per file; refresh sets it
     * again so the children are rebuilt.
     */
    private boolean needsExploring = true;

    private File[] files = null;

    public DirNode(DataExplorer explorer, File file) throws ExplorationException {
        this(explorer, null, file, null);
    }

    public DirNode(DataNode parentNode, File file) throws ExplorationException {
        this(parentNode.getExplorer(), parentNode, file, null);
    }

    public DirNode(DataNode parentNode, File file, FileFilter fileFilter)
            throws ExplorationException {
        this(parentNode.getExplorer(), parentNode, file, fileFilter);
    }

    protected DirNode(DataExplorer explorer, DataNode parentNode, File file,
            FileFilter fileFilter) throws ExplorationException {
        super(explorer, parentNode, file);
        setIcon(UIManager.getIcon("Tree.closedIcon"));
        filter = fileFilter;
        countChildren();
    }

    public void refresh() throws ExplorationException {
        super.refresh();
        countChildren();
        // Child nodes were discarded, so listeners are told that the whole subtree changed rather
        // than a single node.
        nodeStructureChanged();
    }

    private void countChildren() throws ExplorationException {
        File[] fileList = listFiles();
        // A null listing means the directory could not be read; callers such as DataExplorer and
        // exploreChildren turn the exception into a StringNode holding this message.
        if (fileList == null) {
            throw new ExplorationException("IO error reading directory " + getFile());
        }
        files = fileList;
        children.clear();
        needsExploring = true;
    }

    protected File[] listFiles() {
        File[] fileList = null;

        if (filter == null) {
            fileList = getFile().listFiles();
        } else {
            fileList = getFile().listFiles(filter);
        }

        // A null list (unreadable directory) is reported by countChildren()
        if (fileList != null) {
            // Sorting by File's natural order keeps children in pathname order, so indices stay
            // stable across calls.
            Arrays.sort(fileList);
        }
        return fileList;
    }

    private void exploreChildren() {
        for (int i = 0; i < files.length; i++) {
            try {
                DataNode childNode = getExplorer().createDataNode(this, files[i],
                        filter);
                children.add(childNode);
            } catch (ExplorationException e) {
                // A file that fails becomes a StringNode carrying the error, so the list still has
                // exactly one entry per file and matches getChildCount.
                children.add(new StringNode(this, e.getMessage()));
            }
        }
        needsExploring = false;
    }

    public boolean isLeaf() {
        return files.length == 0;
    }

    public int getChildCount() {
        // Counts listed files rather than built children, so the count is right before exploring:
        // three listed files report 3 even while children is empty.
        return files.length;
    }

    public TreeNode getChildAt(int index) {
        if (needsExploring) {
            exploreChildren();
        }

        return (DataNode) children.get(index);
    }

    public int getIndex(TreeNode child) {
        if (needsExploring) {
            exploreChildren();
        }
        return children.indexOf(child);
    }

    public Enumeration children() {
        if (needsExploring) {
            exploreChildren();
        }
        return new IteratorEnumeration(children.iterator());
    }

    private class IteratorEnumeration implements Enumeration {

        private final Iterator iterator;

        public IteratorEnumeration(Iterator iterator) {
            this.iterator = iterator;
        }

        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        public Object nextElement() {
            return iterator.next();
        }

    }

}

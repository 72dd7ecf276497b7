/*
 * Holds the reflection files of one directory, listed at construction and on refresh, with each
 * child wrapped in a new FileNode. ProcessingDirectoryNode also uses PATTERN to keep these files
 * out of its general listing.
 */
package rentarel.ssi.singlextal.sample.swing.nodes;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.explorer.FileNode;

public class ReflnFilesNode extends DataNode {
    
    private static final Logger LOGGER = Logger.getLogger(ReflnFilesNode.class);
    
    /**
     * Whole-name match ending in ref in any case, optionally followed by a dot and digits:
     * scan.ref and scan.REF.2 match, scan.refl does not.
     */
    static final Pattern PATTERN = Pattern.compile(".*([Rr][Ee][Ff])(\\.[0-9]*)?");
    
    private Icon openIcon = UIManager.getIcon("Tree.openIcon");
    private Icon closedIcon = UIManager.getIcon("Tree.closedIcon");
    private final File dir;
    private File[] files;
    
    public ReflnFilesNode(DataNode parent, File dir) throws ExplorationException {
        super(parent);
        this.dir = dir;
        setOpenIcon(openIcon);
        setClosedIcon(closedIcon);
        refresh();
    }
    
    public void refresh() throws ExplorationException {
        super.refresh();
        files = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return PATTERN.matcher(f.getName()).matches();
            }
        });
        // Null from listFiles, for a missing or unreadable directory, is replaced by an empty
        // array so getChildCount returns zero.
        if (files == null) {
            files = new File[0];
        }
    }
    
    /* (non-Javadoc)
     * @see javax.swing.tree.TreeNode#isLeaf()
     */
    public boolean isLeaf() {
        return false;
    }
    
    public int getChildCount() {
        return files.length;
    }
    
    public TreeNode getChildAt(int i) {
        try {
            return new FileNode(this, files[i]);
        } catch (ExplorationException e) {
            // We're harvesting data from (possibly) dozens (if not hundreds) of files, so don't need to show stack trace.
            LOGGER.warn(e.getMessage());
            LOGGER.debug(e.getMessage(), e);
            // The placeholder keeps index i occupied, so the child count still matches what the
            // tree shows.
            return new DataNode(this) {
                public String toString() {
                    return "error";
                }
            };
        }
    }
    
    public String toString() {
        return "Reflection files";
    }
}

/*
 * Gathers the log files of one directory. The list is taken at construction and on refresh, and
 * each child request wraps one file in a new TextFileNode.
 */
package rentarel.ssi.singlextal.sample.swing.nodes;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;

public class LogFilesNode extends DataNode {
    
    /**
     * Whole-name match ending in log in any case plus an optional dot and digits, e.g. build.log
     * or build.LOG.12 but not log.txt.
     */
    static final Pattern PATTERN = Pattern.compile(".*([Ll][Oo][Gg])(\\.[0-9]*)?");
    
    private Icon openIcon = UIManager.getIcon("Tree.openIcon");
    private Icon closedIcon = UIManager.getIcon("Tree.closedIcon");
    private final File dir;
    private File[] files;
    
    public LogFilesNode(DataNode parent, File dir) throws ExplorationException {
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
        // A null from listFiles, as for a missing or unreadable directory, becomes an empty list,
        // so the node shows no children.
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
        return new TextFileNode(this, files[i]);
    }
    
    public String toString() {
        return "Log files";
    }
}

/*
 * Shows one processing directory: three group nodes come first, for header, log and reflection
 * files, then one FileNode for each remaining regular file. The list of remaining files is taken
 * in the constructor and on refresh. Each group node lists the directory itself when getChildAt
 * builds it.
 */
package rentarel.ssi.singlextal.sample.swing.nodes;

import java.io.File;
import java.io.FileFilter;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.explorer.FileNode;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

public class ProcessingDirectoryNode extends FileNode {
    
    private Icon openIcon = UIManager.getIcon("Tree.openIcon");
    private Icon closedIcon = UIManager.getIcon("Tree.closedIcon");
    private final ProcessingDirectory procDir;
    private File[] files;
    private JPanel panel = null;
    
    public ProcessingDirectoryNode(DataNode parent, ProcessingDirectory procDir) throws ExplorationException {
        super(parent.getExplorer(), parent, procDir.getAbsoluteDirectory());
        this.procDir = procDir;
        setOpenIcon(openIcon);
        setClosedIcon(closedIcon);
        refresh();
    }
    
    public void refresh() throws ExplorationException {
        super.refresh();
        files = getFile().listFiles(new FileFilter() {
            public boolean accept(File f) {
                // TODO: make a list of the three node pattern matchers and iterate over them rather than have them hard-coded in several places?
                String name = f.getName();
                // Subdirectories and anything the three group patterns match are dropped here, so
                // a matched file appears under its group and not twice; a new group pattern has to
                // be added both here and in getChildAt.
                return !f.isDirectory() 
                && !HeaderFilesNode.PATTERN.matcher(name).matches()
                && !LogFilesNode.PATTERN.matcher(name).matches()
                && !ReflnFilesNode.PATTERN.matcher(name).matches();
            }
        });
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
        // The first three indices are the group nodes. With a.head, b.log, c.txt and d.txt, the
        // files array holds c.txt and d.txt, giving five children, and index 3 maps to files[0],
        // c.txt.
        return files.length + 3;
    }
    
    public TreeNode getChildAt(int i) {
        try {
            if (i == 0) {
                return new HeaderFilesNode(this, getFile());
            } else if (i == 1) {
                return new LogFilesNode(this, getFile());
            } else if (i == 2) {
                return new ReflnFilesNode(this, getFile());
            } else {
                return new FileNode(this, files[i - 3]);
            }
        } catch (ExplorationException e) {
            Logger.getLogger(ScanNode.class).warn(e.getMessage(), e);
            Logger.getLogger(ScanNode.class).debug(e.getMessage(), e);
            // A child whose construction fails is replaced by an error node, so the index still
            // lines up with getChildCount.
            return new DataNode(this) {
                public String toString() {
                    return "error";
                }
            };
        }
    }
    
    public String toString() {
        return procDir.getAbsoluteDirectory().toString();
    }
}

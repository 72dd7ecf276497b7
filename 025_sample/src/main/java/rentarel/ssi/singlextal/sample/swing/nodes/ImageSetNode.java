/*
 * Directory node for one image set; its children are ScanNodes built on demand from the set's
 * scans, in order.
 */
package rentarel.ssi.singlextal.sample.swing.nodes;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.explorer.FileNode;
import rentarel.ssi.singlextal.sample.ImageDirectory;

public class ImageSetNode extends FileNode {
    
    private Icon openIcon = UIManager.getIcon("Tree.openIcon");
    private Icon closedIcon = UIManager.getIcon("Tree.closedIcon");
    private final ImageDirectory imageSet;
    private JPanel panel = null;
    
    public ImageSetNode(DataNode parent, ImageDirectory imageSet) throws ExplorationException {
        // The FileNode base is rooted at the set's absolute directory and shares the parent's
        // explorer.
        super(parent.getExplorer(), parent, imageSet.getAbsoluteDirectory());
        this.imageSet = imageSet;
        setOpenIcon(openIcon);
        setClosedIcon(closedIcon);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.tree.TreeNode#isLeaf()
     */
    public boolean isLeaf() {
        return false;
    }
    
    public int getChildCount() {
        // Count and child lookup both re-read getScansAsArray, so index i stays valid only while
        // the scan list is unchanged between the two calls.
        return this.imageSet.getScansAsArray().length;
    }
    
    public TreeNode getChildAt(int i) {
        return new ScanNode(this, this.imageSet.getScansAsArray()[i]);
    }
    
    public String toString() {
        return this.imageSet.getAbsoluteDirectory().toString();
    }
}

/*
 * Lists a sample's image directories, one ImageSetNode per directory, built each time a child is
 * requested. A directory that fails to load becomes a placeholder child and does not break the
 * tree.
 */
package rentarel.ssi.singlextal.sample.swing.nodes;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.image.ImageNode;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.swing.JSampleView;

public class ImagesNode extends DataNode {
    private static final URL url = ImageNode.class.getResource("/rentarel/ssi/image/images/Image.gif");
    private static final Icon icon = new ImageIcon(url);
    
    private final Sample sample;
    
    public ImagesNode(DataNode parent, Sample sample) {
        super(parent);
        this.sample = sample;
        setIcon(icon);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.tree.TreeNode#isLeaf()
     */
    public boolean isLeaf() {
        return false;
    }
    
    public int getChildCount() {
        // Re-read on every call; getChildAt indexes the same array, so the two agree as long as
        // the sample's directories do not change in between.
        return this.sample.getImageDirectories().length;
    }
    
    public TreeNode getChildAt(int i) {
        try {
            return new ImageSetNode(this, this.sample.getImageDirectories()[i]);
        } catch (ExplorationException e) {
            Logger.getLogger(JSampleView.class).warn(e.getMessage());
            Logger.getLogger(JSampleView.class).debug(e.getMessage(), e);
            // A node labelled error keeps index i filled, so the count reported above still
            // matches the children shown.
            return new DataNode(this) {
                public String toString() {
                    return "error";
                }
            };
        }
    }
    
    public String toString() {
        return "Images";
    }
}

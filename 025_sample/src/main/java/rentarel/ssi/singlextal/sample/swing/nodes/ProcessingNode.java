/*
 * Lists a sample's processing directories as ProcessingDirectoryNodes, made afresh for each child
 * request; a failure is logged and shown as an error placeholder.
 */
package rentarel.ssi.singlextal.sample.swing.nodes;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.swing.JNewSample;
import rentarel.ssi.singlextal.sample.swing.JSampleView;

public class ProcessingNode extends DataNode {

    /**
     * Each node builds its own ImageIcon from this URL in the field below.
     */
    public static final URL processingUrl = JNewSample.class.getResource("/rentarel/ssi/singlextal/sample/images/UnitCell16.gif");
    private Icon icon = new ImageIcon(processingUrl);

    private final Sample sample;

    public ProcessingNode(DataNode parent, Sample sample) {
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
        return this.sample.getProcessingDirectories().length;
    }

    public TreeNode getChildAt(int i) {
        try {
            // The ProcessingDirectoryNode constructor runs its refresh, so an ExplorationException
            // from there or from the FileNode base lands in this catch.
            return new ProcessingDirectoryNode(this, this.sample.getProcessingDirectories()[i]);
        } catch (ExplorationException e) {
            // The message goes to warn and the stack trace only to debug.
            Logger.getLogger(JSampleView.class).warn(e.getMessage());
            Logger.getLogger(JSampleView.class).debug(e.getMessage(), e);
            return new DataNode(this) {
                public String toString() {
                    return "error";
                }
            };
        }
    }

    public String toString() {
        return "Processing";
    }

}

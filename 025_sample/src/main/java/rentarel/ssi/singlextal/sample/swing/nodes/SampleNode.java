/*
 * Tree node for a sample with exactly two children, an ImagesNode and a ProcessingNode. Its
 * display component is a JSampleInfo panel built on first use.
 */
package rentarel.ssi.singlextal.sample.swing.nodes;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

import rentarel.ssi.explorer.DataExplorer;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.swing.JSampleInfo;

public class SampleNode  extends DataNode {

    private final static URL url = SampleNode.class.getResource("/rentarel/ssi/singlextal/sample/images/Sample16.gif");

    private final Sample sample;
    private JSampleInfo info;

    public SampleNode(DataNode parent, Sample sample) {
        this(parent.getExplorer(), parent, sample);
    }

    public SampleNode(DataExplorer explorer, Sample sample) {
        // A null parent makes this node a tree root attached straight to the explorer.
        this(explorer, null, sample);
    }

    public SampleNode(DataExplorer explorer, DataNode parent, Sample sample) {
        super(explorer, parent);
        this.sample = sample;
        setIcon(new ImageIcon(url));
    }

    public boolean isLeaf() {
        return false;
    }

    public int getChildCount() {
        return 2;
    }

    public TreeNode getChildAt(int i) {
        if (i == 0) {
            // Index 0 gives the images branch; every other index falls through to processing,
            // matching the fixed count of two.
            return new ImagesNode(this, sample);
        } else {
            return new ProcessingNode(this, sample);
        }
    }

    public String toString() {
        return sample.getName();
    }

    public JComponent getComponent() {
        // Built on the first request; every later call returns the same panel.
        if (info == null) {
            info = new JSampleInfo(sample);
        }
        return info;
    }

}

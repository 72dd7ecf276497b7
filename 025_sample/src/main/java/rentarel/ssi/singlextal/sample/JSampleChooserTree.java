/*
 * A directory tree that gives sample directories a sample icon. SampleRootNode passes one
 * MutableFile holder to every SampleNode through createFileNode, so all nodes in a tree check
 * against the same chosen sample directory. The icon choice lives in restoreDefaultIcon, which
 * runs on construction and again whenever the selection leaves a node.
 */
package rentarel.ssi.singlextal.sample;

import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

import rentarel.ssi.core.util.MutableFile;

public class JSampleChooserTree extends JDirectoryChooserTree {
    /**
     * Classpath resource for the sample icon; a new ImageIcon is made from it each time a node
     * needs it.
     */
    public final static URL sampleUrl = JSampleChooserTree.class.getResource("/rentarel/ssi/singlextal/sample/images/Sample16.gif");
    
    public JSampleChooserTree() {
        super(new SampleRootNode(null));
    }
    
    public JSampleChooserTree(final MutableFile sampleDir) {
        super(new SampleRootNode(sampleDir));
    }
    
    protected static class SampleNode extends JDirectoryChooserTree.FileNode {
        private boolean virtualUsed = false;
        private final MutableFile sampleDir;
        
        protected SampleNode( final File file, final TreeNode parent, final MutableFile sampleDir ) {
            super( file, parent );
            this.sampleDir = sampleDir;
            // The super constructor set the system icon; this call swaps in the sample-aware
            // choice. sampleDir must already be assigned because restoreDefaultIcon reads it.
            restoreDefaultIcon();
        }

        
        /**
         * Do not override getIcon. Override restoreDefaultIcon.
         */
        public void restoreDefaultIcon() {
            // Checked in order: explicit default, a directory SampleUtilities marks as a sample,
            // the directory currently held by sampleDir, the system icon for an existing file, and
            // otherwise no icon.
            if ( defaultIcon != null ) {
                icon = defaultIcon;
            } else if (SampleUtilities.isSample(file)) {
                icon = new ImageIcon(sampleUrl);
            } else if (sampleDir != null && file.equals(sampleDir.get())) {
                icon = new ImageIcon(sampleUrl);
            } else if (file.exists()) {
                icon = FILE_SYSTEM.getSystemIcon(file);
            } else
                icon = null;
        }

        /**
         * Makes every descendant a SampleNode that shares the same sampleDir holder.
         */
        protected TreeNode createFileNode(final File file, final JDirectoryChooserTree.FileNode parentNode) {
            return new SampleNode(file, parentNode, sampleDir);
        }
    }
    
    protected static class SampleRootNode extends JDirectoryChooserTree.RootNode {
        private final MutableFile sampleDir;
        
        protected SampleRootNode(final MutableFile sampleDir) {
            this.sampleDir = sampleDir;
        }
        
        protected BaseNode createFileNode(final File file) {
            return new SampleNode(file, this, sampleDir);
        }
    }
}

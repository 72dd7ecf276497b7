/*
 * Groups the header files of one directory, listing them at construction and on refresh. Each
 * child request creates a new HeaderFileNode leaf. ProcessingDirectoryNode uses PATTERN to keep
 * these files out of its own listing.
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

public class HeaderFilesNode extends DataNode {
        
        /**
         * Whole-name match ending in head in any case, optionally followed by a dot and digits:
         * run.head and run.HEAD.3 match, head.txt does not.
         */
        static final Pattern PATTERN = Pattern.compile(".*([Hh][Ee][Aa][Dd])(\\.[0-9]*)?");

        private Icon openIcon = UIManager.getIcon("Tree.openIcon");
        private Icon closedIcon = UIManager.getIcon("Tree.closedIcon");
        private final File dir;
        private File[] files;
        
        public HeaderFilesNode(DataNode parent, File dir) throws ExplorationException {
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
            // listFiles gives null when dir is not a readable directory; an empty array keeps
            // getChildCount at zero.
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
            return new HeaderFileNode(this, files[i]);
        }
        
        public String toString() {
            return "Header files";
        }
        
    }

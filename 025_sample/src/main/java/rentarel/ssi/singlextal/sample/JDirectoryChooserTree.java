/*
 * Shows the file system as a lazily loaded Swing tree of directories, with a hidden root whose
 * children are the file system roots. Each node lists its subdirectories only when first asked for
 * children, and keeps them sorted by File so lookups can use binary search. getPath walks a
 * canonical file's ancestors from the outermost down through getChild, and getChild creates nodes
 * for existing directories that are not yet listed. A selection change moves the current-directory
 * icon to the new node, records currentDir and then notifies ChangeListeners. createVirtualDir and
 * removeVirtualDir add or drop nodes for directories that may not exist on disk, and report each
 * change to the DefaultTreeModel so the JTree redraws.
 */
package rentarel.ssi.singlextal.sample;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import rentarel.ssi.core.util.ListenerList;

public class JDirectoryChooserTree extends JPanel {
    /**
     * Shared by every node for display names, system icons and the traversable test.
     */
    protected final static FileSystemView FILE_SYSTEM = FileSystemView.getFileSystemView();
    
    private final JTree tree;
    private final DefaultTreeModel model;
    private final BaseNode root;
    /**
     * Written only by selectionChanged and update, and null while nothing is selected.
     */
    private File currentDir;
    /**
     * When non-null, this icon replaces the selected node's icon until the selection moves away.
     */
    private Icon curDirIcon = null;
    
    /**
     * Holds the ChangeListeners that fireStateChanged calls after each selection change.
     */
    private final ListenerList listeners = new ListenerList();

    public JDirectoryChooserTree() {
        this( new RootNode() );
    }
    
    public JDirectoryChooserTree( final BaseNode root ) {
        this.root = root;
        
        model = new DefaultTreeModel( root );
        tree = new JTree( model );
        // With the root hidden, the file system roots show as top-level rows, and root handles let
        // those rows be expanded.
        tree.setRootVisible( false );
        tree.setShowsRootHandles( true );
        // Text and icon come from the BaseNode accessors, not from toString.
        tree.setCellRenderer( new Renderer() );
        
        tree.addTreeSelectionListener( new TreeSelectionListener() {
            public void valueChanged(final TreeSelectionEvent event) {
                selectionChanged( event );
            }
        } );
        
        final TreeSelectionModel selModel = tree.getSelectionModel();
        // With single selection, getSelectionPath and the old lead path each name at most one
        // directory, which selectionChanged relies on.
        selModel.setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        
        setLayout( new BorderLayout() );
        add( new JScrollPane( tree ) );
    }
    
    public void setCurDirIcon(final Icon curDirIcon) {
        this.curDirIcon = curDirIcon;
    }
    
    void addTreeMouseListener( final MouseListener listener ) {
        tree.addMouseListener( listener );
    }
    
    public TreePath getPathForLocation( final Point p ) {
        return tree.getPathForLocation( p.x, p.y );
    }
    
    public JTree getTreeComponent() {
        return tree;
    }
    
    /**
     * Works recursively: if the canonical dir has no node, it first makes sure the parent has a
     * path, then adds the child to that parent's node. Example: /a exists but /a/b and /a/b/c do
     * not; the call for /a/b/c recurses to /a/b and then to /a, which resolves, adds b under a,
     * then adds c under b. Returns null when a top-level root has no node.
     */
    public TreePath createVirtualDir( final File dir ) throws IOException {
        final File canDir = dir.getCanonicalFile();
        TreePath node = getPath( canDir );
        File parent = canDir.getParentFile();

        if ( node == null && parent != null ){
            final TreePath parentPath = createVirtualDir( parent );
            final FileNode parentNode = (FileNode)parentPath.getLastPathComponent();
            final TreeNode childNode = parentNode.add( canDir );
            // The index is read only after add, because add re-sorts the children and the new
            // node's position is known only then.
            int index = parentNode.getIndex( childNode );
            model.nodesWereInserted( parentNode, new int[] { index } );
            node = parentPath.pathByAddingChild( childNode );
        }

        return node;
    }
    
    public void removeVirtualDir( final File dir ) throws IOException {
        final File canDir = dir.getCanonicalFile();
        TreePath node = getPath( canDir );

        // Removes a node only if its directory no longer exists on disk and the node has no
        // children. A virtual parent therefore stays while it still holds entries. getChildCount
        // lists the directory first if it has not been listed yet.
        if ( !canDir.exists() && node != null ) {
            final FileNode fileNode = (FileNode)node.getLastPathComponent();
            final FileNode parentNode = (FileNode)node.getParentPath().getLastPathComponent();
            if ( fileNode.getChildCount() == 0 ) {
                int index = parentNode.getIndex( fileNode );
                parentNode.remove( fileNode );
                // The model needs the old index and the removed node object so the JTree can drop
                // the right row.
                model.nodesWereRemoved( parentNode, new int[]{ index }, new Object[] { fileNode } );
            }

        }
    }
    
    public void setIcon( final TreePath dir, final Icon icon ) {
        final FileNode theNode = (FileNode) dir.getLastPathComponent();
        theNode.setIcon( icon );
        // nodeChanged makes the JTree repaint that row with the new icon.
        model.nodeChanged( (TreeNode) dir.getLastPathComponent() );
    }
    
    public void setDefaultIcon( final TreePath dir, final Icon icon ) {
        final FileNode theNode = (FileNode) dir.getLastPathComponent();
        // Only stores the icon. It shows up on the next restoreDefaultIcon, and no repaint is
        // triggered here.
        theNode.setDefaultIcon( icon );
    }
    
    public void restoreDefaultIcon( final TreePath dir ) {
        assert dir != null;
        final FileNode theNode = (FileNode)dir.getLastPathComponent();
        if ( theNode != null ) {
            theNode.restoreDefaultIcon();
        }
        model.nodeChanged( theNode );
    }

    /**
     * Restores the old node's icon before decorating the new one, so only one node carries
     * curDirIcon at a time.
     */
    private void selectionChanged(final TreeSelectionEvent event) {
        final TreePath oldSelectionPath = event.getOldLeadSelectionPath();
        if ( oldSelectionPath != null ) {
            restoreDefaultIcon( oldSelectionPath );
        }
        
        final TreePath selectionPath = tree.getSelectionPath();

        if (selectionPath != null) {
            selectionPath.getPath();
            final BaseNode selectedNode = (BaseNode)selectionPath.getLastPathComponent();
            final File selectedFile = selectedNode.getFile();
            currentDir = selectedFile;
            if ( curDirIcon != null ) {
                setIcon( selectionPath, curDirIcon );
            }
        } else {
            currentDir = null;
        }
        
        // Fires even when the selection was cleared; listeners then read null from
        // getCurrentDirectory.
        fireStateChanged();
    }

    public File getCurrentDirectory() {
        return currentDir;
    }
    
    /**
     * Re-lists the children of sampleDir's parent, tells the model that subtree was rebuilt, and
     * selects sampleDir again. currentDir is cleared first so setCurrentDirectory does not return
     * early when sampleDir was already selected.
     */
    public void update( final File sampleDir ) throws IOException {
        if (!sampleDir.exists())
            throw new IllegalArgumentException();

        final TreePath parentNode = getPath(sampleDir.getParentFile());
        final BaseNode node = (BaseNode)parentNode.getLastPathComponent();
        node.updateChildren();
        model.nodeStructureChanged( node );
        currentDir = null;
        setCurrentDirectory( sampleDir );
    }
    
    public void setSelectionPath( TreePath treePath ) {
        tree.setSelectionPath(treePath);
        tree.scrollPathToVisible(treePath);
    }

    /**
     * Returns at once if the directory is already current. A null argument clears the selection,
     * which calls selectionChanged and fires listeners.
     */
    public void setCurrentDirectory( File sampleDir ) throws IOException {
        if (sampleDir != null && sampleDir.equals(currentDir))
            return;
        
        if ( sampleDir == null ) {
            tree.setSelectionPath(null);
        } else {
            final TreePath treePath = getPath( sampleDir );
            setSelectionPath(treePath);
        }
    }
    
    
    /**
     * Builds the ancestor chain outermost first, for example /home/x gives [/, /home, /home/x],
     * then descends from root one level per entry through getChild. Returns null at the first
     * level with no matching node. Relative input is resolved by getCanonicalFile.
     */
    public TreePath getPath(final File sample) throws IOException {
        final File theFile = sample.getCanonicalFile();
        final LinkedList files = new LinkedList();
        File p = theFile;
        while(p != null) {
            files.addFirst( p );
            p = p.getParentFile();
        }
        
        BaseNode parent = root;
        TreePath thePath = new TreePath(root);
        while(files.size() > 0) {
            final File file = (File)files.removeFirst();
            parent = parent.getChild(file);
            if (parent == null)
                return null;
            
            thePath = thePath.pathByAddingChild(parent);
        }
        
        return thePath;
    }

    public void addChangeListener(final ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(final ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireStateChanged() {
        final EventListener[] ll = listeners.getListenerList();
        // One ChangeEvent with this panel as source is shared by all listeners in the snapshot
        // array.
        final ChangeEvent ce = new ChangeEvent(this);

        for( int i=0; i < ll.length; i++ ) {
            ((ChangeListener)ll[i]).stateChanged(ce);
        }
    }
    
    /**
     * nodes is null until the children are loaded; subclasses fill it in updateChildren. getIndex
     * and getChild require it to be in compareTo order.
     */
    protected static abstract class BaseNode implements TreeNode {
        protected BaseNode[] nodes = null;
        
        protected abstract String getText();
        protected abstract Icon getIcon();
        protected abstract File getFile();
        protected abstract void updateChildren();
        public abstract TreeNode add( final File file);

        /**
         * Every child accessor calls this first, so a directory is listed on first expansion or
         * lookup and not before.
         */
        protected final void ensureChildren() {
            if ( nodes == null ) {
                updateChildren();
            }
        }
        
        public int getChildCount() {
            ensureChildren();
            return nodes.length;
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return false;
        }

        public Enumeration children() {
            ensureChildren();
            return Collections.enumeration(Arrays.asList(nodes));
        }

        public TreeNode getParent() {
            return null;
        }

        public TreeNode getChildAt(final int childIndex) {
            ensureChildren();
            return nodes[childIndex];
        }

        public int getIndex(final TreeNode node) {
            ensureChildren();
            final int idx = Arrays.binarySearch(nodes, node);
            // A negative binarySearch result, which means not found, is collapsed to -1 as
            // TreeNode.getIndex expects.
            return idx < 0 ? -1 : idx ;
        }
        
        public BaseNode getChild(final File file) {
            ensureChildren();
            // Searching with a bare File key works through FileNode.compareTo's File branch. A
            // directory created after its parent was listed misses here, gets added, and the
            // search runs again to find its new slot.
            int j = Arrays.binarySearch(nodes, file);
            if ( j < 0 && file.exists() ) {
                //means we'll have to create the node now...
                add( file);
                j = Arrays.binarySearch(nodes, file);
            }
            
            if (j < 0)
                return null;
            
            return nodes[j];
        }
    }
    
    /**
     * Node for one directory, ordered by File comparison of its path.
     */
    protected static class FileNode extends BaseNode implements Comparable {
        private final TreeNode parent;
        protected final File file;
        protected String text;
        protected Icon icon;
        protected Icon defaultIcon = null;
        /**
         * Set only for files that exist, so a node for a missing directory keeps false and can
         * still hold virtual children.
         */
        protected boolean isLeaf;
        
        protected FileNode( final File file, final TreeNode parent ) {
            if (file == null)
                throw new IllegalArgumentException();
            
            this.file = file;
            this.parent = parent;
            
            text = FILE_SYSTEM.getSystemDisplayName(file);
            if (file.exists()) {
                icon = FILE_SYSTEM.getSystemIcon(file);
                this.isLeaf = !(file.isDirectory() && FILE_SYSTEM.isTraversable(file));
            }
        }
        
        public File getFile() {
            return file;
        }
        
        public void setIcon( final Icon icon ) {
            this.icon = icon;
        }
        
        public void setDefaultIcon( final Icon icon ) {
            this.defaultIcon = icon;
        }
        
        /**
         * An explicit default icon wins. Otherwise the system icon is used when the file exists,
         * and if not, the current icon is left as it is.
         */
        public void restoreDefaultIcon() {
            if ( defaultIcon != null ) {
                icon = defaultIcon;
            } else {
                if ( file.exists() ) {
                    icon = FILE_SYSTEM.getSystemIcon( file );
                }
            }
        }
        
        public Icon getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        /**
         * Only directories become children, sorted for the binary search. A null from listFiles is
         * treated as an empty listing.
         */
        protected void updateChildren() {
            final ArrayList kids = new ArrayList();
            
            File[] files = file.listFiles();
            if ( files == null ) {
                files = new File[0];
            }
            
            for (int j = 0; j < files.length; j++) {
                if (files[j].isDirectory()) {
                    kids.add(createFileNode(files[j], this));
                }
            }
            Collections.sort(kids);
            
            nodes = (BaseNode[]) kids.toArray(new BaseNode[kids.size()]);
        }

        /**
         * Copies the children, appends the new node and re-sorts, so binary search keeps working.
         * Returns the node so the caller can look up its index.
         */
        public TreeNode add(final File file) {
            assert file.getParentFile().equals(this.file);
            
            ensureChildren();
            final List kids = new LinkedList(Arrays.asList(nodes));
            final TreeNode node = createFileNode( file, this );
            kids.add(node);
            Collections.sort(kids);
            this.nodes = (BaseNode[]) kids.toArray(new BaseNode[kids.size()]);
            return node;
        }
        
        public TreeNode remove( final TreeNode node ) {
            // List.remove finds the node by equals and drops the first match; the remaining order
            // stays sorted.
            final List kids = new LinkedList(Arrays.asList(nodes));
            kids.remove( node );
            this.nodes = (BaseNode[]) kids.toArray(new BaseNode[kids.size()]);
            return node;
        }

        /**
         * Hook that lets subclasses choose the node type used for children.
         */
        protected TreeNode createFileNode(final File file, final FileNode parentNode) {
            return new FileNode(file, parentNode);
        }

        public boolean isLeaf() {
            return isLeaf;
        }

        public String toString() {
            return text;
        }

        public boolean getAllowsChildren() {
            return !isLeaf;
        }
        
        public TreeNode getParent() {
            return parent;
        }

        /**
         * Accepts either a FileNode or a bare File, so Arrays.binarySearch can search with either
         * kind of key. Any other object compares as equal.
         */
        public int compareTo(final Object o) {
            if (o instanceof FileNode)
                return file.compareTo( ((FileNode)o).file );
            else if (o instanceof File)
                return file.compareTo( (File)o );
            return 0;
        }

    }
    
    /**
     * Children are the entries from File.listRoots that are directories, kept in listRoots order.
     * It has no file or icon of its own.
     */
    protected static class RootNode extends BaseNode {
        protected void updateChildren() {
            final File[] files = File.listRoots();

            final ArrayList kids = new ArrayList();
            for (int j = 0; j < files.length; j++) {
                if (files[j].isDirectory()) {
                    kids.add(createFileNode(files[j]));
                }
            }

            nodes = (BaseNode[]) kids.toArray(new BaseNode[kids.size()]);
        }

        protected BaseNode createFileNode(final File file) {
            return new FileNode(file, this);
        }
        
        public File getFile() {
            return null;
        }
        
        public Icon getIcon() {
            return null;
        }

        public String getText() {
            return "root";
        }
        
        public TreeNode add( final File f ) {
            // Roots cannot be added, so createVirtualDir cannot make a new top-level entry.
            throw new UnsupportedOperationException();
        }
    }
    
    private static class Renderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // The super call sets selection colours and focus; text and icon are then replaced
            // from the node.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
                    row, hasFocus);

            final BaseNode node = (BaseNode)value;
            setText(node.getText());
            setIcon(node.getIcon());
            return this;
        }
    }
}

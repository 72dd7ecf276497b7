package rentarel.ssi.explorer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

/**
 * DataNode represents the base class for all data nodes in the data explorer.
 * The DataNode class cooperates with {@link DataExplorer} to provide the
 * capabilities needed by Swing to treat the data nodes like tree components.
 * <p>
 * DataNode also provides a list of standard properties, such as the name or
 * description of the file it describes.
 */
public abstract class DataNode implements TreeNode {
    /**
     * A "Description" property should be included for all data nodes. Other
     * generally useful properties include "Modified" and "Size".
     */
    public static final String DESCRIPTION = "Description";

    private final DataNode parent;

    private final DataExplorer explorer;

    /**
     * Insertion order is kept, so property tables list keys in the order they were put.
     */
    private final HashMap properties = new LinkedHashMap();

    /**
     * Default icon, read from the look and feel when the node is built. It also stands in for any
     * unset open or closed icon.
     */
    private Icon icon = UIManager.getIcon("Tree.leafIcon");

    private Icon openIcon = null, closedIcon = null;

    /**
     * parentNode must not be null; the new node shares its explorer.
     */
    public DataNode(DataNode parentNode) {
        this(parentNode.getExplorer(), parentNode);
    }

    public DataNode(DataExplorer explorer) {
        this(explorer, null);
    }

    /**
     * A null parent marks a root node, which FileNode displays as its absolute path.
     */
    public DataNode(DataExplorer explorer, DataNode parent) {
        this.parent = parent;
        this.explorer = explorer;
    }

    public TreeNode getParent() {
        return parent;
    }

    public DataExplorer getExplorer() {
        return explorer;
    }

    /**
     * The default does nothing. Subclasses reread their source and fire the matching model events.
     * When refresh throws, the view refreshes the parent instead.
     */
    public void refresh() throws ExplorationException {
        // Let subclasses override this...
    }

    /*------------------------------------------------------------------------*\
     |* Properties Support *|
    \*------------------------------------------------------------------------*/

    public Object get(Object key) {
        return properties.get(key);
    }

    public void put(Object key, Object value) {
        properties.put(key, value);
    }

    public Object remove(Object key) {
        return properties.remove(key);
    }

    public Set keySet() {
        return properties.keySet();
    }

    /**
     * Optionally provide a view component for this data node. A specific view
     * allows the user to examine the contents of this node in a non-textual
     * representation appropriate to the data.
     */
    public JComponent getComponent() {
        // Null makes the details panel show the generic property table.
        return null;
    }

    /*------------------------------------------------------------------------*\
     |* Display Support *|
    \*------------------------------------------------------------------------*/

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setOpenIcon(Icon openIcon) {
        this.openIcon = openIcon;
    }

    public void setClosedIcon(Icon closedIcon) {
        this.closedIcon = closedIcon;
    }

    public Icon getLeafIcon() {
        return getIcon();
    }

    public Icon getOpenIcon() {
        return openIcon != null ? openIcon : getIcon();
    }

    public Icon getClosedIcon() {
        return closedIcon != null ? closedIcon : getIcon();
    }

    /*------------------------------------------------------------------------*\
     |* Stub out TreeNode methods for simple tree objects *|
    \*------------------------------------------------------------------------*/

    public boolean isLeaf() {
        // These stubs describe a childless leaf. A node with children must override all of them,
        // including getChildAt and children(), which throw here.
        return true;
    }

    public int getChildCount() {
        return 0;
    }

    public TreeNode getChildAt(int index) {
        throw new IndexOutOfBoundsException();
    }

    public Enumeration children() {
        throw new UnsupportedOperationException();
    }

    public boolean getAllowsChildren() {
        return false;
    }

    public int getIndex(TreeNode node) {
        return -1;
    }

    /*------------------------------------------------------------------------*\
     |* TreeModelEvent passthrough *|
    \*------------------------------------------------------------------------*/

    protected void nodeChanged() {
        // Events fire on the owning explorer with this node as the source, so the explorer must be
        // set.
        explorer.nodeChanged(this);
    }

    protected void nodesChanged(int childIndices[]) {
        explorer.nodesChanged(this, childIndices);
    }

    protected void nodeStructureChanged() {
        explorer.nodeStructureChanged(this);
    }

    protected void nodesWereInserted(int[] childIndices) {
        explorer.nodesWereInserted(this, childIndices);
    }

    protected void nodesWereRemoved(int[] childIndices, Object[] removedChildren) {
        explorer.nodesWereRemoved(this, childIndices, removedChildren);
    }

}

package rentarel.ssi.core.swing;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * This class is meant to be a node in a <code>JTree</code> which has a <code>JComponent</code> attached to it.
 * Compared to the representation as a <code>DefaultMutableTreeNode</code>, it has the advantage of easy navigation
 * to the underlying component.
 * 
 * The userObject of the tree node is set from the "title" client property or the name of the component,
 * or from the name given to the tree node.
 */
public class ComponentTreeNode extends DefaultMutableTreeNode {
    private JComponent component;
    
    /** Constructs a tree node corresponding to a component.  No children are created. */
    public ComponentTreeNode( JComponent component ) {
        setComponent( component );
    }
    
    /** Creates a tree node with an empty component, the name of which is set from <code>name</code>. */
    public ComponentTreeNode( String name ) {
        // A node built from a name alone still gets a real component, so getComponent never
        // returns null.
        JPanel tmp = new JPanel();
        tmp.setName( name );
        setComponent( tmp );
    }
    
    /** Constructs a tree node corresponding to a component, and having a name <code>name</code>.  No children are created. */
    public ComponentTreeNode( JComponent component, String name ) {
        // setComponent below overwrites the user object with the component's title or name. The
        // setUserObject call after it restores the given name, so the order matters.
        super(name);
        setComponent( component );
        setUserObject( name );
    }

    /**
     * Sets the component represented by the tree node to the argument.
     * @throws IllegalArgumentException if <code>component</code> is null
     */
    private void setComponent( JComponent component ) {
        if (component == null) throw new IllegalArgumentException("component must be non-null");
        this.component = component;
        
        // The "title" client property wins over the component name. If both are absent, the user
        // object is null.
        Object nameProperty = component.getClientProperty("title");
        if (nameProperty == null)
            nameProperty = component.getName();
        setUserObject( nameProperty );
    }
    
    /** Returns the component represented by the tree node. */
    public JComponent getComponent() {
        return component;
    }
    
    /**
     * Constrains children to be only instances of <code>ComponentTreeNode</code>.
     * @throws IllegalArgumentException if <code>newChild</code> is not an instance of <code>ComponentTreeNode</code>
     */
    public void add( MutableTreeNode newChild ) {
        // Only add is checked here, and anything that is not a ComponentTreeNode is rejected.
        if ( !(newChild instanceof ComponentTreeNode)) 
            throw new IllegalArgumentException("newChild must be an instance of ComponentTreeNode");
        super.add( newChild );
    }

}

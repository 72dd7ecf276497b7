package rentarel.ssi.core.swing;

import java.awt.Component;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/*
   A tree of components, each held by a ComponentTreeNode. The labels are the toString of
   the nodes.

   The root node is not shown and is named "Root".
*/


public class JComponentTree extends JTree {

	private static final URL errorUrl = JComponentTree.class.getResource("/images/Error16.gif");

	final private DefaultTreeModel model;
	
	private Preferences prefs = null;
	private static final String SEL_PREF = "componenttreeselection";

	private boolean validating = true;
	
	private boolean iconsVisible = true;

	
	public JComponentTree() {

		// The root is hidden, so its name appears only as the first element of each node's path.
		this(new ComponentTreeNode("Root"));

	}


	public JComponentTree(ComponentTreeNode root) {

		super();

		model = new DefaultTreeModel(root);
		setModel(model);
		
		// Covers the nodes present at this point, recursing through their children.
		addListenersToNode(root);

		// Single selection lets the listener and the getters rely on getSelectionPath alone.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		setRootVisible(false);
		setShowsRootHandles(true);
		setExpandsSelectedPaths(true);
		
		setCellRenderer(new NodeRenderer());

		addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent tse) {

				TreePath tp = getSelectionPath();

				// Stores the selection as a path such as "/Group/Item", but only when preferences
				// are set and something is selected.
				if (prefs != null && tp != null) {
				
					ComponentTreeNode lastNode = (ComponentTreeNode) tp.getLastPathComponent();
					String path = getPathString(lastNode);
					prefs.put(SEL_PREF, path);
				
				}

			}

		});

		// Selects the first top-level node, or the hidden root if there are none.
		selectFirst();

	}
	
	
	// Set the preferences to use for reselecting the last selection
	
	public void setPreferences(Preferences prefs) {
		
		this.prefs = prefs;
		ComponentTreeNode node = getNode(this.prefs.get(SEL_PREF, ""));
		// A stored path that names no node falls back to the first top-level node.
		if (node == null) selectFirst(); else select(node);
		
	}
	
	
	// Select the first child
	
	private void selectFirst() {
		
		ComponentTreeNode node = (ComponentTreeNode) model.getRoot();
		
		if (node.getChildCount() > 0) node = (ComponentTreeNode) node.getChildAt(0);
		
		select(node);
		
	}
	
	
	private void select(ComponentTreeNode node) {
		
		setSelectionPath(new TreePath(node.getPath()));
		
	}


	public void addNode(ComponentTreeNode newChild) {

		ComponentTreeNode parent = (ComponentTreeNode) model.getRoot();
		parent.add(newChild);
		model.nodesWereInserted(parent, new int[] { parent.getChildCount() - 1 });

	}
	
	
	// Adds a component at the given location. Note the node name, (toString), must match
	// and nodes will be created if need be along the way
	
	public void addNode(ComponentTreeNode child, String parentPath) {
		
		ComponentTreeNode parent = (ComponentTreeNode) model.getRoot();

		// StringTokenizer skips empty tokens, so "/a/b", "a//b" and "a/b" all resolve alike. A
		// path with no names adds under the root.
		StringTokenizer parse = new StringTokenizer(parentPath, "/");
		ComponentTreeNode newParent = parent;
		while (parse.hasMoreTokens()) {
			
			String name = parse.nextToken();
			
			parent = newParent;
			newParent = getChild(newParent, name);
			
			if (newParent == null) {
				
				newParent = new ComponentTreeNode(name);
				parent.add(newParent);
				// Tells the model about each intermediate node as it is created, so the view shows
				// it. add appends, so its index is the last one.
				model.nodesWereInserted(parent, new int[] { parent.getChildCount() - 1 });
				
			}
			
		}
		
		newParent.add(child);
		model.nodesWereInserted(newParent, new int[] { newParent.getChildCount() - 1 });
		
	}

	
	public void addComponent(JComponent component) {

		ComponentTreeNode node = new ComponentTreeNode(component);
		addNode(node);
		addListenersToNode(node);

	}
	
	
	public void addComponent(JComponent component, String path) {
		
		ComponentTreeNode node = new ComponentTreeNode(component);
		addNode(node, path);
		addListenersToNode(node);
		
	}
	
	
	// Gets the node specified by path, which should be a full path in slash separated form
	
	private ComponentTreeNode getNode(String path) {
		
		StringTokenizer parse = new StringTokenizer(path, "/");
		ComponentTreeNode node = (ComponentTreeNode) model.getRoot();
		
		while (parse.hasMoreTokens()) {
			
			String name = parse.nextToken();
			node = getChild(node, name);
			if (node == null) return null;
			
		}
		
		return node;
		
	}
	
	
	// Converts a node into a path string
	
	private String getPathString(ComponentTreeNode node) {
		
		TreeNode[] nodes = node.getPath();
		
		StringBuffer buff = new StringBuffer();
		// Index 0 is the root and is left out. A node name containing '/' would split into two
		// levels when this path is read back.
		for (int i = 1; i < nodes.length; i++) buff.append('/' + nodes[i].toString());
		
		return buff.toString();
		
	}
	
	
	// Searches the children of parent for one named name. returns null if not found

	private ComponentTreeNode getChild(ComponentTreeNode parent, String name) {

		Enumeration children = parent.children();

		while (children.hasMoreElements()) {

			ComponentTreeNode child = (ComponentTreeNode) children.nextElement();

			// Nodes without a name never match. When names repeat, the first match wins.
			if (child.toString() == null) continue;

			if (child.toString().equals(name)) return child;

		}

		return null;

	}
	
	
	// Adds listeners to each node, to make sure the icon is repainted if anything changes
	
	private void addListenersToNode(ComponentTreeNode node) {
		
		node.toString();
		
		node.getComponent().addPropertyChangeListener("icon", new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent pce) {
				
				// Note this may not be enough to guarantee complete repainting. We may have to tell the
				// parent to repaint
				
				Rectangle bounds = getPathBounds(new TreePath(node.getPath()));
				if (bounds != null) repaint(bounds);
				// nodeChanged makes the row re-measure, since a new icon can change its width.
				model.nodeChanged(node);
				
			}
			
		});

		node.getComponent().addPropertyChangeListener("valid", new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent pce) {
				
				Rectangle bounds = getPathBounds(new TreePath(node.getPath()));
				if (bounds != null) repaint(bounds);
				model.nodeChanged(node);
				
			}
			
		});
		
		Enumeration kids = node.children();
		while (kids.hasMoreElements()) addListenersToNode((ComponentTreeNode) kids.nextElement());
		
	}

	
	// Gets the component for the Object, which should be a ComponentTreeNode
	
	private JComponent getNodeComponent(Object node) {
		
		// Assumes every node in the model is a ComponentTreeNode.
		return ((ComponentTreeNode) node).getComponent();
		
	}

	
	// Get the currently selected component
	
	public JComponent getSelectedComponent() {
		
		JComponent component = null;

		TreePath tp = getSelectionPath();
		if (tp != null) {
			
			Object last = tp.getLastPathComponent();
			component = getNodeComponent(last);
			
		}
		
		return component;
		
	}


	// Get currently selected text (i.e. the toString of the node)

	public String getSelectedText() {
		
		String name = null;

		TreePath tp = getSelectionPath();
		if (tp != null) {

			Object last = tp.getLastPathComponent();
		
			name = last.toString();
		
		}
		
		return name;
		
	}


	// Sets this to be validating (which means it will paint an icon next to a node with errors)
	
	public void setValidating(boolean validating) {
		
		// Takes effect on the next render; nothing is repainted here.
		this.validating = validating;
		
	}
	
	
	// Sets the icons to appear or disappear
	
	public void setIconsVisible(boolean visible) {
		
		iconsVisible = visible;
		
	}
	
	
	// A node renderer which gets the icon from each component's "icon" client property, adds an
	// error icon to ones which are in error state

	private class NodeRenderer extends JLabel implements TreeCellRenderer {
		
		private final ImageIcon errorIcon = new ImageIcon(errorUrl);
		
		
		public NodeRenderer() {
			
			super();
			
			// Opaque, so the selection background set below is actually painted.
			setOpaque(true);
			
		}
		
		
		public Component getTreeCellRendererComponent(JTree tree, Object node, boolean isSelected, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
			
			setText(node.toString());
			
			JComponent component = getNodeComponent(node);
			
			Icon icon = null;
			
			// A component's own "icon" property wins. The error icon shows only when validating is
			// on and "valid" is explicitly FALSE; an absent value counts as valid.
			if (component != null && iconsVisible) {
				
				icon = (Icon) component.getClientProperty("icon");
				
				if (icon == null && validating) {
					
					Boolean b = (Boolean) component.getClientProperty("valid");
					if (b != null && b.equals(Boolean.FALSE)) icon = errorIcon;			
					
				}
				
			}

			setIcon(icon);

			if (isSelected) {
				
				setForeground(UIManager.getColor("Tree.selectionForeground"));
				setBackground(UIManager.getColor("Tree.selectionBackground"));
				
			} else {
				
				setForeground(UIManager.getColor("Tree.foreground"));
				setBackground(UIManager.getColor("Tree.background"));
				
			}

			// The same label is reused for every row, so each call must set the text, icon and
			// colours again.
			return this;
			
		}
		
	}
	
}

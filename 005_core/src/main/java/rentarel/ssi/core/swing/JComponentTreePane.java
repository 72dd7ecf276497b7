package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/*
   This panel displays a tree of components on the left, and a viewport (in a JCompAndHeading) on the right.
   The contents of the viewport are made to match the selected component in the tree.
*/



public class JComponentTreePane extends JValidatingPanel {

	final private JComponentTree tree;
	final private JSplitPane splitPane;
	
	// Holds the splitter position
	
	private Preferences preferences = null;
	
	
	public JComponentTreePane(JComponent[] topNodes) {
		
		super();
		
		// The tree is built before init because init attaches listeners to it and lays it out.
		ComponentTreeNode node = createTree(topNodes);
		tree = new JComponentTree(node);
		splitPane = new JSplitPane();
		init(node);
		
	}
	
	
	// Construct class

	public JComponentTreePane(ComponentTreeNode node) {

		super();
		
		tree = new JComponentTree(node);
		splitPane = new JSplitPane();
		init(node);

	}


	// Init with the root node of the tree we want

	private void init(ComponentTreeNode rootNode) {

		final JCompAndHeading viewAndHeading = new JCompAndHeadingScrolling();
		
		tree.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent tse) {

				// The heading is the selected node's toString.
				viewAndHeading.setComponent(tree.getSelectedComponent(), tree.getSelectedText());

			}

		});

		tree.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// Add warning listeners to each node

		Enumeration nodes = rootNode.breadthFirstEnumeration();
		while (nodes.hasMoreElements()) {

			final ComponentTreeNode node = (ComponentTreeNode) nodes.nextElement();
			// Listeners cover only the nodes present at construction, with the root included by
			// the breadth-first walk.
			node.getComponent().addPropertyChangeListener("valid", new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent pce) {

					Boolean bool = (Boolean) pce.getNewValue();

					// A null or TRUE value clears the warning. The warning is keyed by node, so
					// repeated invalid events keep one entry per node.
					if (bool == null || bool.equals(Boolean.TRUE))
						warningSupport.remove(node);
					else {
						warningSupport.putError(node, node.toString() + " is invalid");
					}

				}

			});

		}
		
		setLayout(new BorderLayout());
		
		splitPane.setLeftComponent(new JScrollPane(tree));
		splitPane.setRightComponent(viewAndHeading);
		splitPane.setDividerSize(2);
		// Extra width goes to the view on the right; the tree keeps its size.
		splitPane.setResizeWeight(0.0);
		
		add(splitPane);

		// The tree's first selection happened in its constructor, before this listener existed, so
		// the view is filled here.
		viewAndHeading.setComponent(tree.getSelectedComponent(), tree.getSelectedText());

	}
	
	
	// Sets the selection and splitter position from the preferences
	
	public void setPreferences(Preferences preferences) {
		
		tree.setPreferences(preferences);

		// Removes the listener added for the previous preferences, so it is registered only once.
		// It reads the field, so it always writes to the current preferences.
		if (this.preferences != null) splitPane.removePropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, splitterListener);
		this.preferences = preferences;
		splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, splitterListener);

		// The splitter falls back to 100 pixels when nothing is stored.
		int pos = this.preferences.getInt("treepanesplitterpos", 100);
		
		// This fires the divider property change, which stores the position back.
		splitPane.setDividerLocation(pos);
		
	}


	public void setValidating(boolean validate) {
		
		tree.setValidating(validate);
		
	}

	
	// Sets icons to be visible or not
	
	public void setIconsVisible(boolean visible) {
		
		tree.setIconsVisible(visible);
		
	}
	
	
	// Create a tree, set the root node, and create all the child nodes from the array passed to us

	private ComponentTreeNode createTree(JComponent[] topLevel) {

		ComponentTreeNode root = new ComponentTreeNode("Root");

		for (int i=0; i<topLevel.length; i++) root.add(new ComponentTreeNode(topLevel[i]));

		return root;

	}


	// Adds a component at the top level of the tree

	public void addComponent(JComponent component) {

		tree.addComponent(component);

	}
	
	
	// Adds a component into the tree under the given path

	public void addComponent(JComponent component, String path) {
		
		tree.addComponent(component, path);
		
	}

	
	// Listen for splitter moves and update the preferences

	final private PropertyChangeListener splitterListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent pce) {
			
			assert preferences != null;

			// Stored as a string, which getInt parses on the next read.
			preferences.put("treepanesplitterpos", pce.getNewValue().toString());

		}

	};

}

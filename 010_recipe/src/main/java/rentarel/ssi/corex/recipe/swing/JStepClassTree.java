/*
 * Shows every registered step class in a tree grouped by category, for picking steps. createRoot
 * asks RegisteredSteps for the classes and files each one under a chain of CategoryNodes built
 * from its slash-separated category. Each step becomes a LeafNode wrapping its StepClassWrapper.
 * Only leaves are DefaultMutableTreeNodes, so the selection getters return wrappers for leaf picks
 * and ignore category rows. The renderer gives each leaf the step's own icon or a default image.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import rentarel.ssi.core.util.CompositeList;
import rentarel.ssi.corex.recipe.RegisteredSteps;
import rentarel.ssi.corex.recipe.StepClassWrapper;

public class JStepClassTree extends JTree {

  private static final URL stepUrl
          = JStepClassTree.class.getResource("/images/Step16.gif");
  private final Map paths = new HashMap();

  public JStepClassTree() {
    super(createRoot());
    setRootVisible(false);
    setShowsRootHandles(true);
    setCellRenderer(new CellRenderer());
  }

  /**
   * Returns null when nothing is selected or a category row is selected, since category nodes are
   * not DefaultMutableTreeNodes.
   */
  public StepClassWrapper getSelectedStep() {
    final Object node = getLastSelectedPathComponent();
    if (node instanceof DefaultMutableTreeNode) {
      return (StepClassWrapper) ((DefaultMutableTreeNode) node).getUserObject();
    } else {
      return null;
    }
  }

  /**
   * Category rows in a multiple selection are skipped, so the array can be shorter than the
   * selection; no selection gives an empty array.
   */
  public StepClassWrapper[] getSelectedSteps() {
    final TreePath[] paths = getSelectionPaths();
    if (paths == null) {
      return new StepClassWrapper[0];
    }
    final LinkedList steps = new LinkedList();
    for (int i = 0; i < paths.length; i++) {
      final Object o = paths[i].getLastPathComponent();
      if (o instanceof DefaultMutableTreeNode) {
        final StepClassWrapper w
                = (StepClassWrapper) ((DefaultMutableTreeNode) o).getUserObject();
        steps.add(w);
      }
    }
    return (StepClassWrapper[]) steps.toArray(new StepClassWrapper[steps.size()]);
  }

  /**
   * Searches the whole tree from the root, matching the wrapper by identity rather than equals.
   */
  public void setSelectedStep(StepClassWrapper course) {
    setSelectedStep(course, (TreeNode) getModel().getRoot());
  }

  /**
   * Depth-first: a matching node is selected and its own children are not searched, but sibling
   * branches are still visited.
   */
  private void setSelectedStep(StepClassWrapper course, TreeNode node) {
    if (node instanceof DefaultMutableTreeNode) {
      DefaultMutableTreeNode tn = (DefaultMutableTreeNode) node;
      if (tn.getUserObject() == course) {
        setSelectionPath(new TreePath(tn.getPath()));
        return;
      }
    }
    for (Enumeration e = node.children(); e.hasMoreElements();) {
      setSelectedStep(course, (TreeNode) e.nextElement());
    }
  }

  private static TreeNode createRoot() {
    final StepClassWrapper[] classes
            = RegisteredSteps.instance().getRegisteredSteps();
    // A step with an empty category is added directly under the hidden root.
    final CategoryNode root = CategoryNode.createRoot();
    for (int i = 0; i < classes.length; i++) {
      root.create(classes[i].getCategory()).addStep(classes[i]);
    }
    return root;
  }

  /**
   * Category node built directly on TreeNode. Subcategories are kept sorted by name and steps
   * sorted by label. The list all is built from subs then steps, and child count, lookup, index
   * and enumeration all go through it.
   */
  private static class CategoryNode implements TreeNode, Comparable {

    private final TreeNode parent;
    private final LinkedList subs = new LinkedList();
    private final HashMap subMap = new HashMap();
    private final LinkedList steps = new LinkedList();
    private final CompositeList all = new CompositeList(new List[]{subs, steps});
    private final String name;

    public static CategoryNode createRoot() {
      return new CategoryNode("root", null);
    }

    private CategoryNode(String name, TreeNode parent) {
      this.name = name;
      this.parent = parent;
    }

    /**
     * Finds or creates one level per path segment and returns the deepest node. For "Food/Soup" it
     * takes "Food", then nextToken("") passes the rest, "/Soup", to the child, whose tokenizer
     * skips the leading slash. subMap lets repeated categories reuse the same node.
     */
    public CategoryNode create(String path) {
      if (path.length() == 0) {
        return this;
      }
      StringTokenizer st = new StringTokenizer(path, "/");
      String mine = st.nextToken();
      CategoryNode sub = (CategoryNode) subMap.get(mine);
      if (sub == null) {
        sub = new CategoryNode(mine, this);
        subs.add(sub);
        // Re-sorting on each insert keeps subcategories in name order, since compareTo compares
        // toString, which is the name.
        Collections.sort(subs);
        subMap.put(sub.name, sub);
      }
      if (st.hasMoreTokens()) {
        return sub.create(st.nextToken(""));
      } else {
        return sub;
      }
    }

    public void addStep(StepClassWrapper w) {
      steps.add(new LeafNode(w));
      // Steps are ordered by their toString text, which for a DefaultMutableTreeNode is the text
      // of its user object, here the wrapped step.
      Collections.sort(steps, new Comparator() {

        @Override
        public boolean equals(final Object obj) {
          return false;
        }

        public int compare(final Object arg0, final Object arg1) {
          return arg0.toString().compareTo(arg1.toString());
        }
      });
    }

    public String toString() {
      return name;
    }

    public int getChildCount() {
      return all.size();
    }

    public boolean getAllowsChildren() {
      return true;
    }

    /**
     * Always false, so a category with no steps still renders as a folder rather than a leaf.
     */
    public boolean isLeaf() {
      return false;
    }

    public Enumeration children() {
      return Collections.enumeration(all);
    }

    public TreeNode getParent() {
      return parent;
    }

    public TreeNode getChildAt(final int childIndex) {
      return (TreeNode) all.get(childIndex);
    }

    public int getIndex(final TreeNode node) {
      return all.indexOf(node);
    }

    public int compareTo(final Object t) {
      return toString().compareTo(t.toString());
    }
  }

  /**
   * Leaf holding one StepClassWrapper as its user object; the renderer asks it for the step's
   * icon.
   */
  private static class LeafNode extends DefaultMutableTreeNode {

    private LeafNode(StepClassWrapper step) {
      super(step);
    }

    public ImageIcon getIcon() {
      return ((StepClassWrapper) getUserObject()).getRecipeIcon();
    }
  }

  private static class CellRenderer extends DefaultTreeCellRenderer {

    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
              hasFocus);
      // Only step leaves get a custom icon; category rows keep the icons set by the superclass.
      if (value instanceof LeafNode) {
        ImageIcon icon = ((LeafNode) value).getIcon();
        // Steps without a recipe icon fall back to the Step16 image loaded from the class path.
        if (icon == null) {
          icon = new ImageIcon(stepUrl);
        }
        if (icon != null) {
          setIcon(icon);
        }
      }
      return this;
    }
  }
}

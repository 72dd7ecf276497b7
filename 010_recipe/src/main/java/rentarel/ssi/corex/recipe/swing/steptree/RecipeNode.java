/*
 * Mirrors a Recipe's steps as a Swing tree node, building one child per step: a nested RecipeNode
 * when the step is itself a Recipe, a LeafStepNode otherwise. It listens to the recipe so that
 * later insertions and removals are applied to the child list on the event dispatch thread. After
 * each change, reload climbs the parent chain to the root, which reloads the DefaultTreeModel
 * given through setModel, so the root needs its model set before any change arrives. findNode
 * searches depth first and returns the node path down to a given wrapper.
 */
package rentarel.ssi.corex.recipe.swing.steptree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import rentarel.ssi.corex.recipe.Recipe;
import rentarel.ssi.corex.recipe.StepWrapper;

class RecipeNode implements StepNode, ListDataListener
{
    private final Recipe recipe;
    /**
     * Kept in the recipe's step order: index i holds the node for recipe.getStepWrapper(i).
     */
    private final ArrayList nodes;
    /**
     * Null only on the root, which is how reload knows where to stop climbing.
     */
    private final RecipeNode parent;
    private final StepWrapper recipeWrapper;
    /**
     * Read only on the root, by reload; stays null until setModel is called.
     */
    private DefaultTreeModel model = null;

    /**
     * Picks the node type from the runtime type of the wrapped step, so each nested recipe gets
     * its own subtree and its own listener.
     */
    static StepNode createStepNode(StepWrapper wrapper, RecipeNode parent)
    {
        StepNode node = null;
        if (wrapper.getStep() instanceof Recipe)
            node = new RecipeNode(wrapper, parent);
        else
            node = new LeafStepNode(wrapper, parent);

        return node;
    }

    public RecipeNode(StepWrapper recipeWrapper, RecipeNode parent)
    {
        this.recipeWrapper = recipeWrapper;
        this.parent = parent;
        recipe = (Recipe)recipeWrapper.getStep();
        nodes = new ArrayList(recipe.getSize() + 5);

        for (int i = 0; i < recipe.getSize(); i++)
        {
            StepNode node = createStepNode(recipe.getStepWrapper(i), this);
            nodes.add(i, node);
        }

        // Registered only after the children are built; detach removes it again when this node is
        // dropped from its parent.
        recipe.addListDataListener(this);
    }

    public void setModel(DefaultTreeModel model)
    {
        this.model = model;
    }

    /**
     * Changes to existing entries are ignored, so existing child nodes are never rebuilt here.
     */
    public void contentsChanged(ListDataEvent e)
    {}

    public void intervalAdded(final ListDataEvent e)
    {
        Runnable run = new Runnable()
        {
            public void run()
            {
                // The interval is inclusive; ascending inserts place each node at its step's
                // index, e.g. 2..3 adds nodes at 2 and 3 and shifts the old node at 2 to 4.
                int low = e.getIndex0();
                int high = e.getIndex1();

                for (int i = low; i <= high; i++)
                {
                    StepNode node = createStepNode(recipe.getStepWrapper(i), RecipeNode.this);
                    nodes.add(i, node);
                }

                reload();
            }
        };

        // Either path runs the child-list update and the model reload on the event dispatch
        // thread.
        if (SwingUtilities.isEventDispatchThread())
            run.run();
        else
            SwingUtilities.invokeLater(run);
    }

    public void intervalRemoved(final ListDataEvent e)
    {
        Runnable run = new Runnable()
        {
            public void run()
            {
                int low = e.getIndex0();
                int high = e.getIndex1();

                // Removes from high to low so each removal leaves the indexes still to be removed
                // unchanged, e.g. 1..2 removes index 2 and then index 1.
                for (int i = high; i >= low; i--)
                {
                    StepNode node = (StepNode)nodes.remove(i);

                    // Removed nested recipes are detached so their subtrees stop reacting to that
                    // recipe's events.
                    if (node instanceof RecipeNode)
                        ((RecipeNode)node).detach();
                }

                reload();
            }
        };

        if (SwingUtilities.isEventDispatchThread())
            run.run();
        else
            SwingUtilities.invokeLater(run);
    }

    /**
     * Unregisters this node and, recursively, every nested RecipeNode below it.
     */
    private void detach()
    {
        recipe.removeListDataListener(this);

        for (int i = 0; i < nodes.size(); i++)
        {
            if (nodes.get(i) instanceof RecipeNode)
                ((RecipeNode)nodes.get(i)).detach();
        }
    }

    /**
     * Any change at any depth ends in a reload of the whole model at the root.
     */
    private void reload()
    {
        if (parent != null)
            parent.reload();
        else
            model.reload();
    }

    /**
     * Matches by identity and returns null when the wrapper is not in this subtree; otherwise
     * returns a path starting with this node and ending with the node that holds the wrapper.
     */
    public List findNode(StepWrapper wrapper)
    {
        List list = null;

        if (wrapper == recipeWrapper)
        {
            list = new LinkedList();
            list.add(this);
        }
        else
        {
            Iterator iter = nodes.iterator();

            // Stops at the first child whose subtree finds the wrapper.
            while (iter.hasNext() && (list == null))
            {
                StepNode node = (StepNode)iter.next();
                list = node.findNode(wrapper);
            }

            // Each enclosing level puts itself at the front, so the path reads from the outermost
            // node down.
            if (list != null)
                list.add(0, this);
        }

        return list;
    }

    public StepWrapper getStep()
    {
        return (recipeWrapper);
    }

    public int getChildCount()
    {
        return (nodes.size());
    }

    public boolean getAllowsChildren()
    {
        return (true);
    }

    public boolean isLeaf()
    {
        // Reports non-leaf even for an empty recipe, so it never renders as a leaf.
        return (false);
    }

    public Enumeration children()
    {
        return (Collections.enumeration(nodes));
    }

    public TreeNode getParent()
    {
        return (parent);
    }

    public TreeNode getChildAt(int i)
    {
        return ((TreeNode)nodes.get(i));
    }

    public int getIndex(TreeNode node)
    {
        return (nodes.indexOf(node));
    }

    public String toString()
    {
        return (recipeWrapper.toString());
    }
}

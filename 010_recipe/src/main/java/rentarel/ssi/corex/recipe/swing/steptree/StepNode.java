/*
 * Tree node for a recipe step, exposing its step wrapper and a path search by wrapper.
 */
package rentarel.ssi.corex.recipe.swing.steptree;

import java.util.List;

import javax.swing.tree.TreeNode;

import rentarel.ssi.corex.recipe.StepWrapper;

interface StepNode extends TreeNode
{
    public abstract StepWrapper getStep();

    public abstract List findNode(StepWrapper wrapper);
}

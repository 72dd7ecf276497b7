/*
 * Renders step tree rows with icons built from each step's state: a step icon for leaf steps, plus
 * a play overlay while the recipe context reports the step running, and a card icon for anything
 * else. On top of that base icon it adds an error or a warning overlay at bottom left and a pause
 * overlay at top left when the step blocks. Error and warning state comes from WarningSupport
 * objects registered per wrapper; for a recipe the flags also cover every nested step,
 * recursively. The running flag left by the latest render call decides the unselected background
 * colour. Until setRootStep is called, rows keep the default icons.
 */
package rentarel.ssi.corex.recipe.swing.steptree;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import rentarel.ssi.core.swing.CompoundIcon;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.swing.table.JProcessTable;
import rentarel.ssi.corex.recipe.Recipe;
import rentarel.ssi.corex.recipe.RecipeContext;
import rentarel.ssi.corex.recipe.StepWrapper;

class StepTreeCellRenderer extends DefaultTreeCellRenderer
{
    /**
     * Resolved once against the class path; getResource returns null for a missing resource.
     */
    private static final URL stepUrl = JStepTree.class.getResource("/rentarel/ssi/corex/recipe/images/TreeStep16.gif");
    private static final URL cardUrl = JStepTree.class.getResource("/images/RecipeCard16.gif");
    private static final URL arrowUrl = JStepTree.class.getResource("/rentarel/ssi/corex/recipe/images/PlayOverlay7x8.gif");
    private static final URL errorUrl = JStepTree.class.getResource("/rentarel/ssi/corex/recipe/images/ErrorOverlay7x8.gif");
    private static final URL warningUrl = JStepTree.class
            .getResource("/rentarel/ssi/corex/recipe/images/WarningOverlay7x8.gif");
    private static final URL pauseUrl = JStepTree.class.getResource("/rentarel/ssi/corex/recipe/images/PauseOverlay7x8.gif");

    /**
     * Its recipe context answers the running and blocking queries for every row.
     */
    private StepWrapper rootStep;
    private boolean running = false;
    /**
     * Maps step wrappers to their WarningSupport, looked up through the wrapper's equals and
     * hashCode.
     */
    private final Map warnings = new HashMap();

    public void setRootStep(StepWrapper rootStep)
    {
        this.rootStep = rootStep;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
            int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Reset on every call so a row rendered after a running row does not keep the highlight.
        running = false;

        if (rootStep != null)
        {
            Icon icon = null;
            RecipeContext con = rootStep.getRecipeContext();

            if (value instanceof LeafStepNode)
            {
                icon = new ImageIcon(stepUrl);
                StepWrapper step = ((LeafStepNode)value).getStep();

                if (con.isStepRunning(step))
                {
                    Icon arrow = new ImageIcon(arrowUrl);
                    icon = CompoundIcon.createOverlay(icon, arrow, CompoundIcon.BOTTOM_RIGHT);
                    running = true;
                }
            }
            else
            {
                // Any node that is not a LeafStepNode, such as a RecipeNode, gets the card icon.
                icon = new ImageIcon(cardUrl);
            }

            if (icon != null)
            {
                // Assumes every value in the tree is a StepNode.
                StepWrapper step = ((StepNode)value).getStep();

                // Errors take precedence, e.g. a recipe with one child in error and another with
                // warnings shows only the error overlay.
                if (getStepHasErrors(step))
                {
                    Icon error = new ImageIcon(errorUrl);
                    icon = CompoundIcon.createOverlay(icon, error, CompoundIcon.BOTTOM_LEFT);
                }
                else if (getStepHasWarnings(step))
                {
                    Icon warning = new ImageIcon(warningUrl);
                    icon = CompoundIcon.createOverlay(icon, warning, CompoundIcon.BOTTOM_LEFT);
                }

                // Placed at a different corner, so the pause overlay can appear together with an
                // error or warning overlay.
                if (con.getStepBlocks(step))
                {
                    Icon pause = new ImageIcon(pauseUrl);
                    icon = CompoundIcon.createOverlay(icon, pause, CompoundIcon.TOP_LEFT);
                }

                setIcon(icon);
            }
        }

        return this;
    }

    /**
     * True when the wrapper's own support reports errors, or for a recipe when any nested step
     * does at any depth; a wrapper with no registered support adds nothing itself. The search
     * stops at the first hit.
     */
    boolean getStepHasErrors(StepWrapper wrapper)
    {
        boolean hasErrors = false;
        WarningSupport support = getWarningSupport(wrapper);

        if (support != null)
            hasErrors = support.hasErrors();

        if (!hasErrors)
        {
            if (wrapper.isRecipe())
            {
                Recipe recipe = wrapper.getStepAsRecipe();

                for (int i = 0; !hasErrors && (i < recipe.getSize()); i++)
                {
                    StepWrapper step = recipe.getStepWrapper(i);
                    hasErrors = getStepHasErrors(step);
                }
            }
        }

        return (hasErrors);
    }

    /**
     * Same search as getStepHasErrors but for warnings; every nested step may be visited each time
     * a recipe row is rendered.
     */
    private boolean getStepHasWarnings(StepWrapper wrapper)
    {
        boolean hasWarnings = false;
        WarningSupport support = getWarningSupport(wrapper);

        if (support != null)
            hasWarnings = support.hasWarnings();

        if (!hasWarnings)
        {
            if (wrapper.isRecipe())
            {
                Recipe recipe = wrapper.getStepAsRecipe();

                for (int i = 0; !hasWarnings && (i < recipe.getSize()); i++)
                {
                    StepWrapper step = recipe.getStepWrapper(i);
                    hasWarnings = getStepHasWarnings(step);
                }
            }
        }

        return (hasWarnings);
    }

    public Color getBackgroundNonSelectionColor()
    {
        // Highlights the row of a step whose running overlay was just drawn.
        if (running)
            return (JProcessTable.CURRENT_COLOR);
        else
            return (super.getBackgroundNonSelectionColor());
    }

    /**
     * Replaces any support already held for the same wrapper; no repaint happens here.
     */
    public void putWarningSupport(StepWrapper wrapper, WarningSupport support)
    {
        warnings.put(wrapper, support);
    }

    public void removeWarningSupport(StepWrapper wrapper)
    {
        warnings.remove(wrapper);
    }

    /**
     * Returns null when nothing is registered, which both checks treat as no errors or warnings.
     */
    public final WarningSupport getWarningSupport(StepWrapper wrapper)
    {
        return ((WarningSupport)warnings.get(wrapper));
    }
}

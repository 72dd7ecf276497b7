package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.corex.recipe.RecipeContext;
import rentarel.ssi.corex.recipe.swing.steptree.JStepTree;

/**
 * Opens the step chooser, which inserts the chosen registered steps into the tree's recipe near
 * the selected step.
 */
public class InsertStepAction extends AbstractAction {
    private static final ImageIcon INSERT_ICON = new ImageIcon(InsertStepAction.class.getResource("/images/Add16.gif"));

    private final JStepTree tree;
    private final Component parent;
    private final Visualization visualization;
    private RecipeContext recipeContext;

    /**
     * The recipe context may be null until setRecipeContext supplies the one of the recipe shown.
     */
    public InsertStepAction(JStepTree tree, Component parent, RecipeContext recipeContext, Visualization visualization) {
        super("Insert step", INSERT_ICON);
        this.putValue(SHORT_DESCRIPTION, "Insert steps into the recipe");

        this.tree = tree;
        this.parent = parent;
        this.recipeContext = recipeContext;
        this.visualization = visualization;
    }

    public void setRecipeContext(RecipeContext recipeContext) {
        this.recipeContext = recipeContext;
    }

    /**
     * The chooser needs a frame; when the parent is not in one, the visualization's frame is used.
     */
    public void actionPerformed(ActionEvent evt) {
        Component owner = parent;
        if (!(owner instanceof Frame) && !(SwingUtilities.getWindowAncestor(owner) instanceof Frame)
                && visualization != null) {
            owner = visualization.getParentFrame();
        }
        StepChooser.choose(owner, recipeContext, tree);
    }
}

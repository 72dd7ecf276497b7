/*
 * Swing action that replaces a RecipeManager's current recipe with a fresh one from
 * Utilities.newRecipe. It stops if promptModified returns false, and it brings the recipe view to
 * the front only for the default manager. isEnabled is overridden so the action reports itself
 * disabled while the current recipe's context is running.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.recipe.RecipeManager;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.Utilities;

public class NewRecipeAction extends AbstractAction {
    private static final Logger LOGGER = Logger.getLogger(NewRecipeAction.class);
    private static final Icon NEW_ICON = new ImageIcon(NewRecipeAction.class.getResource("/images/FileNew16.gif"));

    private final RecipeManager rm;

    public NewRecipeAction(RecipeManager rm) {
        super("New recipe...", NEW_ICON);
        putValue(SHORT_DESCRIPTION, "Create a new recipe");

        this.rm = rm;
    }

    public void actionPerformed(ActionEvent evt) {
        @SuppressWarnings("unused")
		Window win = SwingUtilities.windowForComponent(
            (Component)evt.getSource());

        // A false result from promptModified leaves the current recipe untouched.
        if (!rm.promptModified())  return;

        if (rm == RecipeManager.defaultInstance()) {
            RecipeModule.bringViewToFront();
        }

        rm.setRecipe(Utilities.newRecipe(rm.getVisualization()), null);
    }

    @Override
    public boolean isEnabled() {
    	StepWrapper w = rm.getRecipe();
    
    	// With no recipe loaded nothing can be running, so the action stays enabled.
    	if (w != null)
    		return !w.getRecipeContext().isRecipeRunning();
        
    	return true;
    }
}

/*
 * Action that runs a recipe on a new thread named "Recipe" and keeps its enabled state in step
 * with the recipe context. It is disabled as soon as any step reports running and re-enabled when
 * a step finishes and the context no longer reports a running recipe. The listener callbacks post
 * setEnabled through invokeLater so the state changes on the Swing event thread. entireRecipe only
 * changes the name and tooltip: "Run all" for the whole recipe, otherwise "Run " plus the recipe's
 * toString.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;

/** Action which runs a recipe in a separate thread **/
public class RunAction extends AbstractAction implements StepListener {
    private static final ImageIcon ICON = new ImageIcon(RunAction.class
			.getResource("/images/PlayNormal.gif"));
	private static final ImageIcon ICON_LARGE = new ImageIcon(RunAction.class
			.getResource("/images/PlayNormal32.gif"));

    private StepWrapper recipe;
    /**
     * Fixed at construction; setRecipe reads it to choose the labels.
     */
    private final boolean entireRecipe;

    public RunAction(StepWrapper recipe, boolean entireRecipe) {
    	this(entireRecipe);

        setRecipe(recipe);
    }

    /** You must setRecipe() after using this constructor **/
    public RunAction(boolean entireRecipe) {
		super("Run all", ICON);

		this.entireRecipe = entireRecipe;
	}

	public void setLargeIcon(boolean b) {
		if (b)
			putValue(SMALL_ICON, ICON_LARGE);
		else
			putValue(SMALL_ICON, ICON);
	}

    public void setRecipe(StepWrapper recipe) {
        if (this.recipe != null) {
            // The listener moves to the new recipe's context, so the old recipe no longer affects
            // the enabled state.
            this.recipe.getRecipeContext().removeStepListener(this);
        }

        this.recipe = recipe;

        if (entireRecipe) {
	        this.putValue(NAME, "Run all");
	        this.putValue(SHORT_DESCRIPTION, "Run the entire recipe");
        }
        else {
            this.putValue(NAME, "Run " + recipe.toString());
            this.putValue(SHORT_DESCRIPTION, "Run " + recipe.toString());
        }

        recipe.getRecipeContext().addStepListener(this);
        // The action starts disabled if the recipe is already running.
        this.setEnabled(!recipe.getRecipeContext().isRecipeRunning());
    }

	public void stepRunning(StepEvent e) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
                RunAction.this.setEnabled(false);
            } });
	}

	public void stepFinished(final StepEvent e) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
                RunAction.this.setEnabled(!e.getStepWrapper().getRecipeContext().isRecipeRunning());
            } });
	}

	public void stepBlocksChanged(StepEvent e) {
        // Do nothing
    }

    public void actionPerformed(ActionEvent evt) {
        if (recipe == null)
            throw new IllegalStateException();

        // Running off the event thread keeps the UI responsive; actionPerformed returns at once,
        // and the step events then disable the action.
        final Thread t = new Thread("Recipe") {
            public void run() {
                try {
                	recipe.run();
                }
                catch (Exception e) {
					// Failures are only logged, the message at error and the stack trace at debug;
					// getClass() here is the anonymous Thread subclass, so the logger is named
					// after it.
					Logger.getLogger(getClass()).error(e.getMessage());
					Logger.getLogger(getClass()).debug("", e);
                }
            }
        };

        t.start();
    }
}

/*
 * Action that inserts a Pause step after the step currently running in a recipe and removes it
 * again on its own. It listens to the recipe context's step events. stepRunning records the
 * running step in curStep and drops a pending pause once a different step starts; stepFinished
 * drops it when the recipe is no longer running. The listener callbacks and actionPerformed are
 * synchronized on the action, so curStep and pauseStep change together. Enabled-state updates are
 * posted to the Swing event thread with invokeLater.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.recipe.Recipe;
import rentarel.ssi.corex.recipe.StepClassWrapper;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;
import rentarel.ssi.corex.recipe.steps.Pause;

/** Action which inserts a temporary pause step after the currently running step **/
public class PauseAction extends AbstractAction implements StepListener {
    private static final ImageIcon ICON = new ImageIcon(PauseAction.class.getResource("/rentarel/ssi/corex/recipe/images/Pause16.gif"));
    private static final ImageIcon ICON_LARGE = new ImageIcon(PauseAction.class.getResource("/images/Pause32.gif"));

    private static final Logger LOGGER = Logger.getLogger(PauseAction.class);

    private StepWrapper recipe;
    /**
     * The step most recently reported as running; a new pause is inserted after it.
     */
    private StepWrapper curStep;
    /**
     * The inserted pause step, or null when none is pending; actionPerformed inserts only while it
     * is null, so there is at most one.
     */
    private StepWrapper pauseStep;

    public PauseAction(StepWrapper recipe) {
        super("Pause after step", ICON);

        setRecipe(recipe);
    }

    /**
     * Leaves recipe null, so actionPerformed throws IllegalStateException until setRecipe is
     * called.
     */
    public PauseAction() {
        super("Pause after step", ICON);
    }

	public void setLargeIcon(boolean b) {
		if (b)
			putValue(SMALL_ICON, ICON_LARGE);
		else
			putValue(SMALL_ICON, ICON);
	}

    public void setRecipe(StepWrapper recipe) {
        // Detaching from the old context stops events from the previous recipe from driving this
        // action.
        if (this.recipe != null) {
            this.recipe.getRecipeContext().removeStepListener(this);
        }

        this.recipe = recipe;
        this.putValue(NAME, "Pause after step");
        this.putValue(SHORT_DESCRIPTION, "Insert a temporary pause step after the currently running step");
        recipe.getRecipeContext().addStepListener(this);

        // The action is enabled only while the recipe runs, because otherwise there is no running
        // step to pause after.
        this.setEnabled(recipe.getRecipeContext().isRecipeRunning());
    }

    @Override
    public synchronized void stepRunning(StepEvent e) {
        curStep = e.getStepWrapper();

        // Easy method of removing pause after the step has passed
        if (pauseStep != null && curStep != pauseStep) {
            // While the pause itself runs, curStep equals pauseStep and the pause stays; once the
            // next step starts, the pause has passed and is taken out.
            remove();
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PauseAction.this.setEnabled(true);
            }
        });
    }

    @Override
    public synchronized void stepFinished(final StepEvent e) {
        // Easy method of having the pause turn off after the recipe is done
        if (pauseStep != null && !recipe.getRecipeContext().isRecipeRunning())
            remove();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Re-enabled or disabled according to whether the context still reports a running
                // recipe once the step has finished.
                PauseAction.this.setEnabled(e.getStepWrapper().getRecipeContext().isRecipeRunning());
            }
        });
    }

    @Override
    public void stepBlocksChanged(StepEvent e) {    // Do nothing
    }

    private void remove() {
        // The removal goes to the top-level recipe held in recipe; all callers hold this action's
        // monitor.
        recipe.getStepAsRecipe().remove(pauseStep);
        pauseStep = null;
    }

    public synchronized void actionPerformed(ActionEvent evt) {
        if (recipe == null)
            throw new IllegalStateException();

        // A second click while a pause is still pending does nothing.
        if (pauseStep == null) {
            Recipe r = recipe.getStepAsRecipe();

            try {
                pauseStep = new StepWrapper(StepClassWrapper.valueOf(Pause.class), recipe.getRecipeContext());
                r.insertAfter(curStep, pauseStep);
            }
            catch (Exception e) {
                // Clearing pauseStep lets a later click try again after a failed insert.
                pauseStep = null;
                LOGGER.warn("Unable to pause", e);
                JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(
                        (Component)evt.getSource()), "Unable to pause", "Pause Error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}

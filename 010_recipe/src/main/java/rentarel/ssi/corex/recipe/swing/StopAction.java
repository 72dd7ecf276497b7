/*
 * Swing action that stops a running recipe. It listens for step events from the recipe's context,
 * records the step that is running, and is enabled only while the context reports a running
 * recipe. Enabled-state changes are posted with invokeLater so they happen on the event dispatch
 * thread, whatever thread reports the step. When triggered, it aborts the current step if one is
 * recorded, otherwise the whole recipe.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;

public class StopAction extends AbstractAction implements StepListener {
  private static final ImageIcon ICON = new ImageIcon(StopAction.class.getResource("/images/StopNormal.gif"));
  private static final ImageIcon ICON_LARGE = new ImageIcon(StopAction.class.getResource("/images/StopNormal32.gif"));
  
  private StepWrapper recipe;
  private StepWrapper curStep;
  
  public StopAction (StepWrapper recipe) {
    this();
    setRecipe (recipe);
  }
  
  /**
   * Starts disabled; setRecipe later sets the state from the context.
   */
  public StopAction () {
    super ("Stop", ICON);
    setEnabled (false);
  }
  
  /**
   * Both icons are stored under SMALL_ICON, so buttons show whichever icon was set last.
   */
  public void setLargeIcon (boolean large) {
    if (large) {
      putValue (Action.SMALL_ICON, ICON_LARGE);
    }
    else {
      putValue (Action.SMALL_ICON, ICON);
    }
  }
  
  /**
   * Moves this listener from the old recipe's context to the new one, so events reach it from one
   * context only. recipe must not be null.
   */
  public void setRecipe (StepWrapper recipe) {
    if (this.recipe != null) {
      this.recipe.getRecipeContext().removeStepListener(this);
    }
    this.recipe = recipe;
    putValue (Action.NAME, "Stop");
    putValue (Action.SHORT_DESCRIPTION, "Stop running the recipe");
    recipe.getRecipeContext().addStepListener(this);
    setEnabled (recipe.getRecipeContext().isRecipeRunning());
  }
  
  /* (non-Javadoc)
   * @see rentarel.ssi.corex.recipe.event.StepListener#stepRunning(rentarel.ssi.corex.recipe.event.StepEvent)
   */
  synchronized public void stepRunning(StepEvent e) {
    curStep = e.getStepWrapper();
    SwingUtilities.invokeLater (new Runnable() {
      public void run() {
        setEnabled (true);
      }
    });
  }

  /* (non-Javadoc)
   * @see rentarel.ssi.corex.recipe.event.StepListener#stepFinished(rentarel.ssi.corex.recipe.event.StepEvent)
   */
  synchronized public void stepFinished(final StepEvent e) {
    // With curStep cleared, pressing Stop between two steps aborts the whole recipe. The action
    // stays enabled as long as the context still reports the recipe running.
    curStep = null;
    SwingUtilities.invokeLater (new Runnable() {
      public void run() {
        setEnabled (e.getStepWrapper().getRecipeContext().isRecipeRunning());
      }
    });
  }

  /* (non-Javadoc)
   * @see rentarel.ssi.corex.recipe.event.StepListener#stepBlocksChanged(rentarel.ssi.corex.recipe.event.StepEvent)
   */
  public void stepBlocksChanged(StepEvent e) {
        // ignore
  }

  /**
   * Throws IllegalStateException when no recipe has been set.
   */
  synchronized public void actionPerformed(ActionEvent ae) {
    if (recipe == null) {
      throw new IllegalStateException();
    }
    
    if (curStep != null) {
      curStep.abort();
    }
    else {
      recipe.abort();
    }
  }
}

/*
 * Swing action that runs the recipe from the one step selected in the step tree through to the
 * recipe's end, on a background thread. Tree selection changes capture a copy of the selected
 * steps, and step events from the recipe context track whether anything is running. Both feed
 * updateEnabled, which enables the action only when nothing is running, exactly one step is
 * selected and that step is not the recipe's last. setRecipe must be called before the action
 * fires, because the run and the last-step check both use the recipe.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;
import rentarel.ssi.corex.recipe.swing.steptree.JStepTree;

public class RunToEndAction extends AbstractAction implements StepListener,
    TreeSelectionListener
{
  /**
   * Default small icon; setLargeIcon swaps the SMALL_ICON value between this and ICON_LARGE.
   */
  private static final ImageIcon ICON = new ImageIcon(
      RunToEndAction.class.getResource("/images/PlayStop.gif"));
  
  private static final ImageIcon ICON_LARGE = new ImageIcon(
      RunToEndAction.class.getResource("/images/DoublePlay32.gif"));
  
  private static final String DEFAULT_NAME = "Run to end";
  private static final String DEFAULT_DESC = "Run from the selected step to the end of the recipe";

  /**
   * Recipe whose context supplies step events and tracks running steps; null until setRecipe is
   * called.
   */
  private StepWrapper recipe;
  /**
   * Copy of the tree selection taken at the last selection change; a run starts from its first
   * element.
   */
  private StepWrapper curSteps[];
  private int curIndex;
  private final JStepTree tree;

  // True while one of the steps is running.
  private boolean running = false;
  /**
   * Read by valueChanged when exactly one step is selected; setUpdateText stores it without
   * reapplying the current text.
   */
  private boolean updateText = false;

  public RunToEndAction(JStepTree tree)
  {
    super(DEFAULT_NAME, ICON);
    this.tree = tree;
    tree.addTreeSelectionListener(this);
    // Applies the tree's current selection once, so curSteps and the enabled state are set before
    // any selection event arrives.
    valueChanged(null);
  }
  
  public void setLargeIcon(boolean large)
  {
    if (large) {
      putValue(SMALL_ICON, ICON_LARGE);
    } else {
      putValue(SMALL_ICON, ICON);
    }
  }
  
  /**
   * Sets whether the text on the button will be modified when selections are changed
   * @param updateText
   */
  public void setUpdateText(boolean updateText)
  {
    this.updateText = updateText;
  }
  
  /**
   * Moves this listener from the previous recipe's context to the new one, so events from an old
   * recipe can no longer change the running flag, then resets the text and recomputes enablement.
   */
  public void setRecipe(StepWrapper recipe)
  {
    if (this.recipe != null) {
      this.recipe.getRecipeContext().removeStepListener(this);
    }
    
    this.recipe = recipe;
    putValue(NAME, DEFAULT_NAME);
    putValue(SHORT_DESCRIPTION, DEFAULT_DESC);
    recipe.getRecipeContext().addStepListener(this);
    updateEnabled();
  }

  public synchronized void stepRunning(StepEvent ev)
  {
    running = true;
    SwingUtilities.invokeLater(new Runnable(){
      public void run()
      {
        updateEnabled();
      }});
  }

  public synchronized void stepFinished(StepEvent ev)
  {
    // When one step finishes, the flag clears only if the context reports the recipe as no longer
    // running, so the action stays disabled between the steps of a longer run.
    running = ev.getStepWrapper().getRecipeContext().isRecipeRunning();
    SwingUtilities.invokeLater(new Runnable(){
      public void run()
      {
        updateEnabled();
      }});
  }

  @Override
  public void stepBlocksChanged(StepEvent ev)
  {
  }

  public void actionPerformed(ActionEvent e)
  {
    if (curSteps == null) throw new IllegalStateException();
    // The run goes on its own thread so the event thread stays responsive; an exception is logged
    // as a message at error level and with its stack trace at debug level.
    new Thread("Run to end"){
      public void run()
      {
        // The recipe counts as running for the whole run, as it does for Run all, so a pause
        // inserted after a step is not dropped between steps.
        recipe.getRecipeContext().addRunningStep(recipe);
        try {
          recipe.getStepAsRecipe().runToEnd(curSteps[0]);
        } catch (Exception ex) {
          Logger.getLogger(getClass()).error(ex.getMessage());
          Logger.getLogger(getClass()).debug("", ex);
        }
        // This sits after the catch, so the recipe is unregistered even when runToEnd throws an
        // Exception.
        recipe.getRecipeContext().removeRunningStep(recipe, null);
      }
    }.start();
  }

  @Override
  public synchronized void valueChanged(TreeSelectionEvent e)
  {
    updateEnabled();
    // Cloned so that later changes to the tree's array cannot change which step the next run
    // starts from.
    curSteps = tree.getSelectedSteps().clone();
    if (updateText && curSteps.length == 1) {
      putValue(NAME, "Run to end");
      putValue(SHORT_DESCRIPTION, "Run from the selected step to the end of the recipe");
    } else {
      putValue(NAME, DEFAULT_NAME);
      putValue(SHORT_DESCRIPTION, DEFAULT_DESC);
    }
  }
  
  private synchronized void updateEnabled()
  {
    assert SwingUtilities.isEventDispatchThread();
    
    boolean enabled = !running;
    
    // Make sure there is exactly one step selected
    if (enabled) enabled = tree.getSelectedSteps().length == 1;
    
    // make sure it isn't the last step we have selected
    if (enabled) {
      // For example, a three-step recipe with its third step selected disables the action, while
      // selecting the second step enables it.
      StepWrapper selected = tree.getSelectedSteps()[0];
      enabled = !recipe.getStepAsRecipe().isLastStep(selected);
    }
    
    setEnabled(enabled);
  }
}

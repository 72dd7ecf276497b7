/*
 * Swing action that runs every step selected in the step tree, one after another, on a background
 * thread. Tree selection changes keep a copy of the selection and rebuild a combined
 * WarningSupport from the per-step supports registered through putWarningSupport. Step events from
 * the recipe context track whether anything is running. The action is enabled only when nothing is
 * running and at least one step is selected.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;
import rentarel.ssi.corex.recipe.swing.steptree.JStepTree;

public class StepAction extends AbstractAction implements StepListener,
    TreeSelectionListener
{
  private static final ImageIcon ICON = new ImageIcon(
      StepAction.class.getResource("/images/PlayStop.gif"));
  
  private static final ImageIcon ICON_LARGE = new ImageIcon(
      StepAction.class.getResource("/images/PlayStop32.gif"));
  
  private static final String DEFAULT_NAME = "Run selected";

  private StepWrapper recipe;
  private StepWrapper curSteps[];
  private int curIndex;
  private final JStepTree tree;

  // True while one of the steps is running.
  private boolean running = false;
  private boolean updateText = false;
  
  /**
   * Maps each step to its WarningSupport; entries are added by putWarningSupport and never removed
   * here, so a support is reused whenever its step is selected again.
   */
  private final Map warnings = new HashMap();
  /**
   * Combines the warnings of the selected steps; its change listener recomputes enablement.
   */
  private final WarningSupport warningSupport = new WarningSupport();
  /**
   * Set while valueChanged rebuilds the composites, so the intermediate changes do not each call
   * updateEnabled; valueChanged calls it once when done.
   */
  private boolean ignoreWarningChanges = false;
  
  public StepAction(JStepTree tree)
  {
    super(DEFAULT_NAME, ICON);
    this.tree = tree;
    tree.addTreeSelectionListener(this);
    valueChanged(null);
    
    warningSupport.addChangeListener(new ChangeListener(){
      public void stateChanged(ChangeEvent e)
      {
        if (!ignoreWarningChanges) updateEnabled();
      }});
  }
  
  public void setLargeIcon(boolean large)
  {
    if (large) {
      putValue(SMALL_ICON, ICON_LARGE);
    } else {
      putValue(SMALL_ICON, ICON);
    }
  }

  public void setUpdateText(boolean updateText)
  {
    this.updateText = updateText;
    // Reapplies the selection handling so the new text setting takes effect immediately.
    valueChanged(null);
  }

  /**
   * Moves this listener from the previous recipe's context to the new one, resets the text and
   * recomputes enablement.
   */
  public void setRecipe(StepWrapper recipe)
  {
    if (this.recipe != null) {
      this.recipe.getRecipeContext().removeStepListener(this);
    }
    
    this.recipe = recipe;
    putValue(NAME, DEFAULT_NAME);
    putValue(SHORT_DESCRIPTION, "Run the selected steps");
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
    // running.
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
    // Make a local copy of the steps because curSteps might change while it is running.
    final StepWrapper steps[] = curSteps.clone();
    new Thread("Step"){
      public void run()
      {
        try {
          // An exception leaves the loop, so later steps are skipped: if A, B and C are selected
          // and B throws, C never runs and B's exception is logged.
          for (int i=0; i<steps.length; i++) steps[i].run();
        } catch (Exception ex) {
          Logger.getLogger(getClass()).error(ex.getMessage());
          Logger.getLogger(getClass()).debug("", ex);
        }
      }
    }.start();
  }

  @Override
  public synchronized void valueChanged(TreeSelectionEvent e)
  {
    // adjust the warnings
    ignoreWarningChanges = true;
    warningSupport.removeAllComposites();
    // Cloned so that later changes to the tree's array cannot change what the next run uses.
    curSteps = tree.getSelectedSteps().clone();
    for (int i=0; i<curSteps.length; i++) {
      WarningSupport was = (WarningSupport)warnings.get(curSteps[i]);
      if (was != null) {
        warningSupport.addComposite(was);
      }
    }
    ignoreWarningChanges = false;
    
    if (updateText && curSteps.length == 1) {
      // With text updates on, the name and tooltip use the single step's string form, for example
      // "Run " followed by that step's toString.
      putValue(NAME, "Run " + curSteps[0]);
      putValue(SHORT_DESCRIPTION, "Run " + curSteps[0]);
    } else {
      putValue(NAME, DEFAULT_NAME);
      putValue(SHORT_DESCRIPTION, "Run the selected steps");
    }
    updateEnabled();
  }
  
  /**
   * Records the support for step and, if that exact step instance is in the current selection,
   * adds it to the combined support at once instead of waiting for the next selection change.
   */
  public void putWarningSupport(StepWrapper step, WarningSupport support)
  {
    warnings.put(step, support);
    for (int i=0; i<curSteps.length; i++) {
      if (curSteps[i] == step) warningSupport.addComposite(support);
    }
  }

  
  private synchronized void updateEnabled()
  {
    assert SwingUtilities.isEventDispatchThread();
    // For example, with nothing running and two steps selected the action is enabled; while a step
    // runs, or with no selection, it is disabled.
    setEnabled(!running && tree.getSelectedSteps().length > 0);
  }
}

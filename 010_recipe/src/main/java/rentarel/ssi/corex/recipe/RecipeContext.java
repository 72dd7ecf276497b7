package rentarel.ssi.corex.recipe;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLEncoder;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeListener;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;

/**
 * RecipeContext maintains the context associated with the execution of a recipe.
 * For any given step in the tree, 
 * RecipeContext maintains status as to whether the step is running. The
 * context also maintains modification status for the recipe.
 */
public class RecipeContext {
     // --------------------------------------------------------------
     // Static Section
     // --------------------------------------------------------------

     // Mark Visualization as transient
     static {
          try {
               // Introspector caches the bean info it returns, so marking the "visualization"
               // descriptor as transient here makes XMLEncoder skip that property. This block runs
               // when the class loads, before any encoder can see the class. If introspection
               // fails, the flag is silently not set.
               PropertyDescriptor[] pds = Introspector.getBeanInfo(RecipeContext.class).getPropertyDescriptors();
               for (int i = 0; i < pds.length; i++) {
                    PropertyDescriptor pd = pds[i];
                    if (pd.getName().equals("visualization")) {
                         pd.setValue("transient", Boolean.TRUE);
                    }
               }
          }
          catch (IntrospectionException ex) {
          }
     }

     // --------------------------------------------------------------
     // Debug Section
     // --------------------------------------------------------------

     public static void main(String[] args) {
          // Debug entry point that writes a context holding one variable as XML to standard
          // output. The encoder rebuilds the context through the recipeVariables constructor
          // argument declared in RecipeContextBeanInfo.
          RecipeVariables vars = new RecipeVariables();
          RecipeContext ctx = new RecipeContext(vars);

          vars.put("poet", "Edgar Allen Poe");

          XMLEncoder e = new XMLEncoder(System.out);
          e.writeObject(ctx);
          e.close();

          // System.exit ends the JVM even while other non-daemon threads, such as the AWT event
          // thread, are still alive.
          System.exit(0);
     }

     // ---------------------------------------------------------------
     // Constructor Section
     // ---------------------------------------------------------------

     public RecipeContext(RecipeVariables recipeVars) {
          // The variables are stored as given. A null here makes equals and hashCode throw
          // NullPointerException.
          recipeVariables = recipeVars;
          modified = new MutableBoolean();
          runningSteps = new HashSet();
          blockingSteps = new HashSet();
     }

     // ---------------------------------------------------------------
     // Data Section
     // ---------------------------------------------------------------

     /**
      * The recipe variables.
      */
     private final RecipeVariables recipeVariables;

     /**
      * The modified flag.
      */
     private final MutableBoolean modified;

     /**
      * A set of steps currently running.
      */
     private final Set runningSteps;

     /**
      * A set of blocking steps.
      */
     private final Set blockingSteps;

     /**
      * The visualization this is running in.
      */
     private Visualization visualization = null;

     /**
      * The step listener list.
      */
     private final ListenerList stepListeners = new ListenerList();

     // ---------------------------------------------------------------
     // Bean Methods Section
     // ---------------------------------------------------------------

     /**
      * @return The recipe variables object.
      */
     public RecipeVariables getRecipeVariables() {
          return recipeVariables;
     }

     // ---------------------------------------------------------------
     // Other Methods Section
     // ---------------------------------------------------------------


     /**
      * Sets recipe modified status.
      */
     public void setRecipeModified(boolean flag) {
          modified.setValue(flag);
     }

     /**
      * @return Whether a recipe has been modified.
      */
     public boolean isRecipeModified() {
          return modified.getValue();
     }

     /**
      * Adds a step to the running list.
      */
     public void addRunningStep(StepWrapper recipe) {
          // The set keeps one entry per step, so adding a step that is already running still fires
          // a second stepRunning event, but a single removal clears it.
          runningSteps.add(recipe);

          fireStepRunning(recipe);
     }

     /**
      * Removes a step from the running list.
      */
     public void removeRunningStep(StepWrapper recipe, Exception ex) {
          // stepFinished fires even when the step was not in the running set.
          runningSteps.remove(recipe);

          fireStepFinished(recipe, ex);
     }

     /**
      * @return Whether a step is currently running.
      */
     public boolean isStepRunning(StepWrapper recipe) {
          return runningSteps.contains(recipe);
     }

     /**
      * @return Whether a recipe is currently running.
      */
     public boolean isRecipeRunning() {
          // True while any step at all is in the running set.
          return runningSteps.size() > 0;
     }

     /**
      * Adds a blocking step.
      */
     public void addBlockingStep(Object recipe) {
          blockingSteps.add(recipe);

          fireStepBlocksChanged(recipe);
     }

     /**
      * Removes a blocking step.
      */
     public void removeBlockingStep(Object recipe) {
          blockingSteps.remove(recipe);

          fireStepBlocksChanged(recipe);
     }

     /**
      * @return True if given step blocks.
      */
     public boolean getStepBlocks(StepWrapper recipe) {
          // A step counts as blocking if either its wrapper or the wrapped step was registered,
          // since addBlockingStep accepts any Object.
          boolean blocks = blockingSteps.contains(recipe) || blockingSteps.contains(recipe.getStep());

          // Check actual steps if recipe.
          if (!blocks && recipe.isRecipe()) {
               // A nested recipe inherits blocking from any child at any depth. The loop stops at
               // the first child that blocks, and the recursion is as deep as the recipe tree.
               Recipe actual = recipe.getStepAsRecipe();

               for (int i = 0; !blocks && i < actual.getSize(); i++) {
                    StepWrapper actualRecipe = actual.getStepWrapper(i);

                    blocks = getStepBlocks(actualRecipe);
               }
          }

          return blocks;
     }

     /**
      * @return True if the recipe itself is currently blocking.
      */
     public boolean getRecipeBlocks() {
          // Any blocking entry makes this true, including one that is not a step wrapper.
          return blockingSteps.size() > 0;
     }

     /**
      * @return The visualization this context is running in, or null if none.
      */
     public Visualization getVisualization() {
          return visualization;
     }

     /**
      * Sets the visualization this context is running in.
      */
     public void setVisualization(Visualization viz) {
          visualization = viz;
     }

     /**
      * Adds the given change listener.
      */
     public void addModifiedChangeListener(ChangeListener listener) {
          modified.addChangeListener(listener);
     }

     /**
      * Removes the given change listener.
      */
     public void removeModifiedChangeListener(ChangeListener listener) {
          modified.removeChangeListener(listener);
     }

     /**
      * Adds the given step listener.
      */
     public void addStepListener(StepListener listener) {
          stepListeners.add(listener);
     }

     /**
      * Removes the given step listener.
      */
     public void removeStepListener(StepListener listener) {
          stepListeners.remove(listener);
     }

     /**
      * Sends the stepRunning event.
      */
     protected void fireStepRunning(StepWrapper recipe) {
          EventListener[] eventListeners = stepListeners.getListenerList();

          // Create event
          StepEvent e = new StepEvent(recipe);

          // Notify StepListeners
          for (int i = 0; i < eventListeners.length; i++) {
               // Only addStepListener fills this list, so the cast always holds.
               StepListener listener = (StepListener) eventListeners[i];
               listener.stepRunning(e);
          }
     }

     /**
      * Sends the stepFinished event.
      */
     protected void fireStepFinished(StepWrapper recipe, Exception ex) {
          EventListener[] eventListeners = stepListeners.getListenerList();

          // Create event
          StepEvent e = new StepEvent(recipe, ex);

          // Notify StepListeners
          for (int i = 0; i < eventListeners.length; i++) {
               StepListener listener = (StepListener) eventListeners[i];
               listener.stepFinished(e);
          }
     }


     /**
      * Sends the stepBlocksChanged event.
      */
     protected void fireStepBlocksChanged(Object recipe) {
          EventListener[] eventListeners = stepListeners.getListenerList();

          // Create event
          StepEvent e = new StepEvent(recipe);

          // Notify StepListeners
          for (int i = 0; i < eventListeners.length; i++) {
               StepListener listener = (StepListener) eventListeners[i];
               listener.stepBlocksChanged(e);
          }
     }

     // ---------------------------------------------------------------
     // Object Method Overrides Section
     // ---------------------------------------------------------------

     public boolean equals(Object obj) {
          if (!(obj instanceof RecipeContext))
               return false;
          RecipeContext that = (RecipeContext) obj;

          // Equality depends only on the recipe variables. Running, blocking and modified state
          // and the listeners are ignored, so two contexts with equal variables compare equal even
          // mid-run.
          return this.recipeVariables.equals(that.recipeVariables);
     }

     public int hashCode() {
          // Hashes the single field that equals compares, which keeps hashCode consistent with
          // equals.
          int result = 17;
          result = 37 * result + recipeVariables.hashCode();
          return result;
     }
}

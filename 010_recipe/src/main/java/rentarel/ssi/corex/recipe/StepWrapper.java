/*
 * Runs a wrapped step object with its variable overrides applied and serves as the step's handle
 * for editors and listeners. run() takes a snapshot of the overrides and recipe variables under
 * the variables' lock. It resolves each override, keeps the property's prior value and sets the
 * resolved value through StepMethodDelegate. It then runs the step and writes the prior values
 * back. Pre and post tasks and views are posted to the Swing thread around the run. The busy state
 * and running-step registration are opened at the start and closed on both the failure and normal
 * exit paths.
 */
package rentarel.ssi.corex.recipe;

import java.awt.Component;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.corex.recipe.swing.JStepEditor;

/**
 * A class that wraps a user-defined Step class. Besides offering execution
 * functionality, this class, using the functionality of
 * {@link StepMethodDelegate}, provides several useful operations:
 * <ol>
 * <li>Resolution of overrides (variables) to the recipe's global context.</li>
 * <li>UI property editor instantiation and management for those editors.
 * </ol> 
 */
public class StepWrapper {
    private static final Logger LOGGER = Logger.getLogger(StepWrapper.class);
    private final Object step;
    private final StepMethodDelegate methodDelegate;
    private final StepContext context;

    public StepWrapper(
        StepClassWrapper stepWrapper, 
        RecipeContext context)
    throws
        IntrospectionException,
        InstantiationException, 
        IllegalAccessException
    {
        // Builds a fresh StepOverrides over the recipe context's variables, so a wrapper made this
        // way starts with no overrides.
        this(stepWrapper.newInstance(), 
            new StepContext( 
                context, new StepOverrides(context.getRecipeVariables())));
    }
    
    public StepWrapper(
        Object step,
        StepContext context)
    throws IntrospectionException
    {
        // Both arguments are required; the exception carries no message.
        if (step == null || context == null) {
            throw new IllegalArgumentException();
        }
        else {
            this.step = step;
            this.context = context;
            this.methodDelegate = new StepMethodDelegate(step, this.context);
        }
    }
    
    public String toString()
    {
        return step.toString();
    }
    
    /**
     * Synchronized so one wrapper runs at most once at a time. The assert keeps this blocking call
     * off the event thread, because the UI work below is posted there with invokeLater.
     */
    public synchronized void run() throws Exception
    {
        assert !SwingUtilities.isEventDispatchThread();
        
        if (step == null) {
            throw new IllegalStateException();
        }
        
        // These calls are balanced by exitBusyState and removeRunningStep in the catch below and
        // again after the run.
        Status.enterBusyState("Recipe");
        Status.dispatchMessage("Running recipe", "StatusBar");
        context.getRecipeContext().addRunningStep(this);
        
        // resolve the variables to actual values        
        // preserve overidden values, so they can be set once the step
        // has run
        final Map overrides = new HashMap();
        Map recipeVariables = new HashMap();
        final Map originalValues = new HashMap();
        
        // synchronize on the recipe variables' lock
        try {
            synchronized (context.getRecipeVariables().getLock()) {
                overrides.putAll(context.getOverrides());
                recipeVariables.putAll(context.getRecipeVariables());
                for (Iterator i=overrides.keySet().iterator();i.hasNext();) {
                    String key = (String)i.next();
                    // Override values are cast to String. For example, override "${a}" with recipe
                    // variables {"${a}"=5} resolves to 5, while "${a}/out.txt" resolves to a File
                    // under the value of ${a}.
                    Object value =
                        StepPropertySupport.resolveVariableValue(
                            (String) overrides.get(key), recipeVariables);
                    // The current value is read before the resolved value is set, so the restore
                    // loop puts back the pre-run value rather than the resolved one.
                    originalValues.put(key, methodDelegate.getProperty(key));
                    methodDelegate.setProperty(key, value);
                }
            }
        }
        catch (Exception ex) {
            // A failure while resolving or setting overrides is reported with the exception, the
            // busy state is left, and the exception is rethrown without running the step.
            context.getRecipeContext().removeRunningStep(this, ex);
            Status.exitBusyState("Recipe");
            throw ex;
        }
        
        // The pre task and views are shown asynchronously and may still be pending while the step
        // runs. A null visualization skips them, and an empty pre task is ignored.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                Visualization v = context.getRecipeContext().getVisualization();
                if (v != null) {
                    String preTask = context.getPreTask();
                    if (preTask != null && preTask.length() > 0) {
                        v.show(preTask, "task");
                    }
                    String[] preViews = context.getPreViews();
                    for (int i=0; i<preViews.length; i++) {
                        v.show(preViews[i], "view");
                    }
                }
            }
        });
        
        Exception exception = null;
        // The step's exception is held rather than thrown so that property restore and cleanup
        // still happen.
        try {
            methodDelegate.run();
        }
        catch (Exception ex) {
            exception = ex;
            Logger.getLogger(getClass()).debug("", ex);
        }
        
        // Every overridden property gets its recorded original value back, whether or not the step
        // failed.
        for (Iterator i=overrides.keySet().iterator();i.hasNext();) {
            String key = (String)i.next();
            String originalVar = (String)overrides.get(key);
            methodDelegate.setProperty(key, originalValues.get(key));
        }
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                Visualization v = context.getRecipeContext().getVisualization();
                if (v != null) {
                    String postTask = context.getPostTask();
                    if (postTask != null && postTask.length() > 0) {
                        v.show(postTask, "task");
                    }
                    String[] postViews = context.getPostViews();
                    for (int i=0; i<postViews.length; i++) {
                        v.show(postViews[i], "view");
                    }
                }
            }
        });
        
        
        // Receives null when the step succeeded, otherwise the step's exception.
        context.getRecipeContext().removeRunningStep(this, exception);
        Status.exitBusyState("Recipe");
        
        // The step's own exception is rethrown only after all cleanup.
        if (exception != null) {
            throw exception;
        }
    }
    
    public void abort()
        throws UnsupportedOperationException
    {
        // Steps without abort support make this throw instead of silently doing nothing.
        if (methodDelegate.supportsAbort() == false) {
            throw new UnsupportedOperationException();
        }
        methodDelegate.abort();
    }
    
    public Component createEditor()
    {
        return this.createEditor(true);
    }
    
    public Component createEditor(boolean editable)
    {
        return new JStepEditor(this, editable);
    }
    
    public Object getStep()
    {
        return step;
    }
    
    public StepContext getStepContext()
    {
        return context;
    }
    
    public StepOverrides getStepOverrides()
    {
        return context.getOverrides();
    }
    
    public RecipeVariables getRecipeVariables()
    {
        return context.getRecipeVariables();
    }
    
    public RecipeContext getRecipeContext()
    {
        return context.getRecipeContext();
    }
    
    public String[] getPropertyNames()
    {
        return methodDelegate.getPropertyNames();
    }
    
    public boolean isRecipe()
    {
        return step instanceof Recipe;
    }
    
    /**
     * The short-circuit means getStepAsRecipe is only called when the step is a Recipe, so it
     * cannot throw here.
     */
    public boolean isModifiableRecipe()
    {
        return isRecipe() && getStepAsRecipe().isModifiable(); 
    }
    
    public Recipe getStepAsRecipe()
    {
        if (isRecipe() == false) {
            // Callers must check isRecipe first.
            throw new IllegalStateException();
        }
        return (Recipe)getStep();
    }
    
    public void addPropertyChangeListener(
        PropertyChangeListener listener)
    {
        // Listeners are registered on the method delegate, so the events they receive come from
        // the wrapped step's properties.
        methodDelegate.addPropertyChangeListener(listener);
    }
    
    public void addPropertyChangeListener(
        String propertyName,
        PropertyChangeListener listener)
    {
        methodDelegate.addPropertyChangeListener(propertyName, listener);
    }
    
    public void removePropertyChangeListener(
        PropertyChangeListener listener)
    {
        methodDelegate.removePropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(
        String propertyName,
        PropertyChangeListener listener)
    {
        methodDelegate.removePropertyChangeListener(propertyName, listener);
    }
}

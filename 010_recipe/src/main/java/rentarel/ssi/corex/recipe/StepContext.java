/*
 * Binds a step's StepOverrides to a RecipeContext and holds the task names and view-name lists run
 * before and after the step. Editing a single view, adding a view or changing a task name marks
 * the recipe as modified through the recipe context; replacing a whole view array does not. View
 * arrays are copied on the way in and out, so callers never share them with this object. Equality
 * and hashing use tasks, views and overrides but not the recipe context, which is also kept out of
 * XML encoding.
 */
package rentarel.ssi.corex.recipe;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * StepContext contains the StepOverrides, the recipe context, and the tasks and views of a step.
 */
public class StepContext {
    static {
        // Marks the recipeContext bean property transient so XMLEncoder skips it; decoding
        // rebuilds the context from the overrides through the constructor named in
        // StepContextBeanInfo. Introspection failures are ignored.
        try {
            PropertyDescriptor[] pda = Introspector.getBeanInfo(StepContext.class).getPropertyDescriptors();
            for( int i=0; i<pda.length; i++ ) {
                PropertyDescriptor pd = pda[i];
                if ( pd.getName().equals("recipeContext") ) {
                    pd.setValue("transient",Boolean.TRUE);
                }
            }
        } catch ( java.beans.IntrospectionException ex ) {
        }
    }

    private final RecipeContext recipeContext;
    private final StepOverrides overrides;
    private boolean blocks = false;
    private String preTask = "";
    private String postTask = "";
    private String[] preViews = new String[0];
    private String[] postViews = new String[0];
    
    /**
     * Wraps the variables in a new RecipeContext; the assert checks for null only when assertions
     * are enabled.
     */
    public StepContext( RecipeVariables recipeVariables, StepOverrides overrides) {
        assert recipeVariables != null;
        this.recipeContext = new RecipeContext(recipeVariables);
        this.overrides = overrides;
    }
    
    /**
     * Uses a fresh RecipeVariables with no local entries.
     */
    public StepContext( StepOverrides overrides) {
        this(new RecipeVariables(),overrides);
    }
    
    /**
     * Arrays are cloned so later edits by the caller do not leak in; null arrays throw. Unlike the
     * setters, null task strings are stored as given. The recipe context is built around the
     * overrides' recipe variables, so a decoded recipe keeps its variables.
     */
    public StepContext( StepOverrides overrides, String preTask, String[] preViews, String postTask, String[] postViews ) {
        this((RecipeVariables)overrides.getRecipeVariables(), overrides);
        this.preTask = preTask;
        this.preViews = preViews.clone();
        this.postTask = postTask;
        this.postViews = postViews.clone();
    }
    
    /**
     * Shares the given context, so modified flags set here are seen by every step using it.
     */
    public StepContext( RecipeContext recipeContext, StepOverrides overrides) {
        assert recipeContext != null;
        this.recipeContext = recipeContext;
        this.overrides = overrides;
    }
    
    public StepOverrides getOverrides() {
        return overrides;
    }
    
    public RecipeContext getRecipeContext() {
        return recipeContext;
    }
    
    public RecipeVariables getRecipeVariables() {
        return recipeContext.getRecipeVariables();
    }

    /**
     * Marks the step, and thereby its recipe, as modified or not.
     * 
     * @param modified indicate whether modified or not
     */
    public void setStepModified(boolean modified) {
        recipeContext.setRecipeModified(modified);
    }

    public boolean isStepModified() {
        return recipeContext.isRecipeModified();
    }
    
    // Same as getPreViews.
    public String[] getViews() {
        return getPreViews();
    }
    
    // Same as setPreViews.
    public void setViews( String[] views ) {
        setPreViews(views);
    }
    
    // Same as setPreViews.
    public void setViews( String view, int index ) {
        setPreViews(view, index);
    }

    // Same as addPreView.
    public void addView( String view ) {
        addPreView(view);
    }
    
    /**
     * Returns a copy; use setPreViews or addPreView to change the stored list.
     */
    public String[] getPreViews() {
        return preViews.clone();
    }
    
    public void setPreViews( String[] views ) {
        // Copies the array and does not mark the step modified; a null array throws.
        preViews = views.clone();
    }
    
    /**
     * Replaces one entry in place; an index outside 0..length-1 throws
     * ArrayIndexOutOfBoundsException before anything is marked modified.
     */
    public void setPreViews( String view, int index ) {
        preViews[index] = view;
        setStepModified(true);
    }

    public void addPreView( String view ) {
        String[] oldViews = preViews;
        // Grows the array by one: with two views, a new array of length three gets the copies at 0
        // and 1 and the new view at 2.
        preViews = new String[preViews.length+1];
        System.arraycopy(oldViews,0,preViews,0,oldViews.length);
        preViews[oldViews.length] = view;
        setStepModified(true);
    }
    
    public String[] getPostViews() {
        return postViews.clone();
    }
    
    public void setPostViews( String[] views ) {
        postViews = views.clone();
    }
    
    public void setPostViews( String view, int index ) {
        postViews[index] = view;
        setStepModified(true);
    }
    
    public void addPostView( String view ) {
        String[] oldViews = postViews;
        postViews = new String[postViews.length+1];
        System.arraycopy(oldViews,0,postViews,0,oldViews.length);
        postViews[oldViews.length] = view;
        setStepModified(true);
    }
    
    public String getPreTask() {
        return preTask;
    }
    
    public void setPreTask( String task ) {
        // Null is stored as an empty string, and the step is marked modified only when the name
        // actually changes.
        if ( task == null ) { task = ""; }
        if ( !preTask.equals(task) ) {
            preTask = task;
            setStepModified(true);
        }
    }
    
    public String getPostTask() {
        return postTask;
    }
    
    public void setPostTask( String task ) {
        if ( task == null ) { task = ""; }
        if ( !postTask.equals(task) ) {
            postTask = task;
            setStepModified(true);
        }
    }
    
    public boolean equals( Object o ) {
        if ( !(o instanceof StepContext) ) { return false; }
        StepContext sc = (StepContext)o;
        // Views are compared element by element in order, so the same names in another order are
        // unequal.
        if ( !preTask.equals(sc.preTask) ) { return false; }
        if ( preViews.length != sc.preViews.length ) { return false; }
        for ( int i=0; i<preViews.length; i++ ) {
            if ( !preViews[i].equals(sc.preViews[i]) ) { return false; }
        }
        if ( !postTask.equals(sc.postTask) ) { return false; }
        if ( postViews.length != sc.postViews.length ) { return false; }
        for ( int i=0; i<postViews.length; i++ ) {
            if ( !postViews[i].equals(sc.postViews[i]) ) { return false; }
        }
        return overrides.equals(sc.overrides);
    }
    
    public int hashCode() {
        int result = 17;
        // Built from the same fields that equals compares, so equal contexts hash alike.
        result = 37*result+preTask.hashCode();
        result = 37*result+java.util.Arrays.hashCode(preViews);
        result = 37*result+postTask.hashCode();
        result = 37*result+java.util.Arrays.hashCode(postViews);
        result = 37*result+overrides.hashCode();
        return result;
    }

    public String toString() {
        if (recipeContext != null) {
            // Prints the overrides, then the recipe variables on the next line.
            return overrides.toString()+"\n"+recipeContext.getRecipeVariables().toString();
        }
        return overrides.toString();
    }
    
}

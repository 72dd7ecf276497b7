/*
 * Gives each step class one wrapper, cached in a static map keyed by class, that reads the display
 * name, short description and icon once from the class's bean descriptor and can create new
 * instances of the class. The category is the only mutable part, and since wrappers are shared,
 * setting it affects every holder of that class's wrapper.
 */
package rentarel.ssi.corex.recipe;

import java.beans.BeanDescriptor;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * StepClassWrapper class wraps Step classes.  Using StepClassWrapper,
 * you can obtain the display name, description and icon from the class's BeanInfo,
 * the Step class object, and a new instance of the Step class object.
 */
public class StepClassWrapper {
    
    public final static String STEP_ICON_PROPERTY = "stepIcon";
    
    private final static HashMap all = new HashMap();
    
    /**
     * Creates the wrapper on the first request and returns the cached one afterwards, so all
     * wrappers for one class are the same object.
     */
    public static StepClassWrapper valueOf(Class aClass) {
        if ( !all.containsKey(aClass) ) {
            all.put(aClass,new StepClassWrapper(aClass));
        }
        return (StepClassWrapper)all.get(aClass);
    }
    
    private final Class stepClass;
    private final String displayName;
    private final String shortDesc;
    private String category = "";
    private final ImageIcon recipeIcon;
    
    private StepClassWrapper(Class stepClass) {
        this.stepClass = stepClass;
        BeanDescriptor bd = BeanInfoFactory.getBeanInfo(stepClass).getBeanDescriptor();
        this.displayName = bd.getDisplayName();
        this.shortDesc = bd.getShortDescription();
        // The icon is read from the descriptor attribute named by STEP_ICON_PROPERTY and must be
        // an ImageIcon or null.
        recipeIcon = (ImageIcon)bd.getValue(STEP_ICON_PROPERTY);
    }
    
    public Object newInstance() throws InstantiationException, IllegalAccessException {
        return stepClass.newInstance();
    }
    
    public Class getStepClass() {
        return stepClass;
    }
    
    public boolean equals( Object o ) {
        if ( !(o instanceof StepClassWrapper) ) { return false; }
        StepClassWrapper scw = (StepClassWrapper)o;
        return scw.stepClass.equals(this.stepClass);
    }
    
    public String toString() {
        // Shows "Name - Desc" when the two differ, otherwise only the name.
        if ( !shortDesc.equals(displayName) ) {
            return displayName+" - "+shortDesc;
        }
        return displayName;
    }
   
    public String getCategory() {
        return category;
    }
    
    public void setCategory( String category ) {
        this.category = category;
    }
    
    public ImageIcon getRecipeIcon() {
        return recipeIcon;
    }
}

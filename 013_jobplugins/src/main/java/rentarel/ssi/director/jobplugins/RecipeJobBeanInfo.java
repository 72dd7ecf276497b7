package rentarel.ssi.director.jobplugins;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class provides bean information for the recipe job.
 * 
 */
public class RecipeJobBeanInfo extends SimpleBeanInfo {

    /**
     * Built on the first successful call and then reused.
     */
    private PropertyDescriptor[] descriptors = null;

    /**
     * Default Constructor
     */
    public RecipeJobBeanInfo() {
    }

    /**
     * Returns property descriptors
     * 
     * @return PropertyDescriptor []
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        
        // check for instantiation
        if (descriptors != null) {
            return descriptors;
        }
        
        PropertyDescriptor defaultRecipe = null;
        
        try {
            
            // set up properties
            defaultRecipe = new PropertyDescriptor("defaultRecipe", RecipeJob.class);

            // set up display names
            defaultRecipe.setDisplayName("Default Recipe");

            // set up property editors
            defaultRecipe.setPropertyEditorClass(RecipePropertyEditor.class);

            // set in array
            descriptors = new PropertyDescriptor[] {defaultRecipe};

            return descriptors;
        
        } catch (IntrospectionException e) {
            // Introspection fails if RecipeJob lacks a matching getter and setter for
            // defaultRecipe. The error is only printed, and the next call tries again.
            e.printStackTrace();
        }
        
        // Per SimpleBeanInfo, null makes the Introspector fall back to reflection.
        return null;
    }
}

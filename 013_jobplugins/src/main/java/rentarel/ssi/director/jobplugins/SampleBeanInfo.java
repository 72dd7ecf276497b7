/*
 * Describes the five properties of the job plugin Sample to JavaBeans introspection, giving each a
 * display name and giving recipe the RecipePropertyEditor. getPropertyDescriptors builds the array
 * once and caches it for later calls.
 */
package rentarel.ssi.director.jobplugins;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class provides bean information for the job plugin sample.
 * 
 */
public class SampleBeanInfo extends SimpleBeanInfo {

    /**
     * Stays null until a build succeeds, so a failed build is retried on the next call.
     */
    private PropertyDescriptor[] descriptors = null;

    /**
     * Default Constructor
     */
    public SampleBeanInfo() {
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
        
        PropertyDescriptor recipe = null, distance, exposureTime, imageName, rank;
        
        try {
            
            // set up properties
            recipe = new PropertyDescriptor("recipe", Sample.class);
            // Each descriptor needs matching get and set methods on Sample, such as getDistance
            // and setDistance; a missing one throws IntrospectionException.
            distance = new PropertyDescriptor("distance", Sample.class);
            exposureTime = new PropertyDescriptor("exposureTime", Sample.class);
            imageName = new PropertyDescriptor("imageName", Sample.class);
            rank = new PropertyDescriptor("rank", Sample.class);

            // set up display names
            recipe.setDisplayName("Recipe");
            distance.setDisplayName("Distance");
            exposureTime.setDisplayName("Exposure time");
            imageName.setDisplayName("Image name");
            rank.setDisplayName("Rank");

            // set up property editors
            recipe.setPropertyEditorClass(RecipePropertyEditor.class);

            // set in array
            descriptors = new PropertyDescriptor[] { recipe, distance, exposureTime, imageName, rank };

            return descriptors;
        
        } catch (IntrospectionException e) {
            e.printStackTrace();
        }
        
        // Reached only after an IntrospectionException, which leaves descriptors unset.
        return null;
    }
}

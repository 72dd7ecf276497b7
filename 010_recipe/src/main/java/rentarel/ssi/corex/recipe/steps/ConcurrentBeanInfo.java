/*
 * Gives bean introspection a descriptor for Concurrent with a short description, and names no
 * customizer for it.
 */
package rentarel.ssi.corex.recipe.steps;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class ConcurrentBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor result = new BeanDescriptor(Concurrent.class);
        result.setShortDescription("Run multiple steps concurrently");
        return result;
    }
}

/*
 * Describes Spawn to bean introspection, naming JSpawn as the customizer panel that edits it.
 */
package rentarel.ssi.corex.recipe.steps;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class SpawnBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor result = new BeanDescriptor(Spawn.class, JSpawn.class);
        result.setShortDescription("Spawn a step");
        return result;
    }
}

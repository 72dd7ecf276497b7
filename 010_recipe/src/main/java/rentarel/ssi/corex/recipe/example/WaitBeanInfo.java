package rentarel.ssi.corex.recipe.example;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class is used to associate a custom editor
 * with a step.
 */
public class WaitBeanInfo extends SimpleBeanInfo {

    public BeanDescriptor getBeanDescriptor() {
        // Registers JWait as the customizer. The time is in seconds, and run multiplies it by
        // 1000.
        BeanDescriptor beanDescriptor = new BeanDescriptor( Wait.class, JWait.class );
        beanDescriptor.setShortDescription( "Waits the specified number of seconds" );
        return beanDescriptor;
    }
}

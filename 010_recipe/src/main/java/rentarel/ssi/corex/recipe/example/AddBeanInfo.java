package rentarel.ssi.corex.recipe.example;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class is used to associate a custom editor
 * with a step.
 */
public class AddBeanInfo extends SimpleBeanInfo {

   /**
    * Found by name as Add's BeanInfo; it registers JAdd as the customizer for Add steps.
    */
   public BeanDescriptor getBeanDescriptor() {
      BeanDescriptor beanDescriptor = new BeanDescriptor( Add.class, JAdd.class );
      beanDescriptor.setShortDescription( "Add two numbers" );
      return beanDescriptor;
   }
}

package rentarel.ssi.corex.recipe.example;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class is used to associate a custom editor
 * with a step.
 */
public class PrintBeanInfo extends SimpleBeanInfo {

   public BeanDescriptor getBeanDescriptor() {
      // Registers JPrint as the customizer that edits Print steps.
      BeanDescriptor beanDescriptor = new BeanDescriptor( Print.class, JPrint.class );
      beanDescriptor.setShortDescription( "Print text" );
      return beanDescriptor;
   }
}

/*
 * Tells the JavaBeans introspector that Find uses the JFind panel as its customizer, and gives it
 * a short display description.
 */
package rentarel.ssi.dtrek.find;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo file that describes the Find class
 */
public class FindBeanInfo extends SimpleBeanInfo {
   public BeanDescriptor getBeanDescriptor() {
      BeanDescriptor beanDescriptor = new BeanDescriptor(Find.class, JFind.class);
      beanDescriptor.setShortDescription("d*TREK Find Spots");
      return beanDescriptor;
   }
}

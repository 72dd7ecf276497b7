/*
 * Bean info that pairs CollectStep with JCollectStep as its customizer and gives it the short
 * description "Collect images".
 */
package rentarel.ssi.instrument;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class CollectStepBeanInfo extends SimpleBeanInfo {
   public BeanDescriptor getBeanDescriptor() {
      BeanDescriptor result = new BeanDescriptor(CollectStep.class, JCollectStep.class);
      result.setShortDescription("Collect images");
      return result;
   }
}

/*
 * Supplies bean metadata naming JCollectStep as the customizer for ScreenStep, with a short
 * description.
 */
package rentarel.ssi.instrument;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes a ScreenStep.
 */
public class ScreenStepBeanInfo extends SimpleBeanInfo {

  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor bd = new BeanDescriptor(ScreenStep.class, JCollectStep.class);
    bd.setShortDescription("Collect screen images");
    return bd;
  }
}

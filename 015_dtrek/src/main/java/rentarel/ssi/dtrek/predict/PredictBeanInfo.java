/*
 * Tells JavaBeans introspection that Predict steps use the JPredict customizer and are described
 * as "d*TREK Predict".
 */
package rentarel.ssi.dtrek.predict;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class PredictBeanInfo extends SimpleBeanInfo {
  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor bd = new BeanDescriptor(Predict.class, JPredict.class);
    bd.setShortDescription("d*TREK Predict");
    return bd;
  }
}

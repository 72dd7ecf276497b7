/*
 * Supplies the bean descriptor for Refine, pairing it with JRefine as its customizer class and
 * giving it a short display description.
 */
package rentarel.ssi.dtrek.refine;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The BeanInfo for the Refine step.
 *
 */
public class RefineBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        final BeanDescriptor ret = new BeanDescriptor(Refine.class,JRefine.class);
        ret.setShortDescription("d*TREK Refine");
        return ret;
    }
}

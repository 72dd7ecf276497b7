/*
 * Supplies bean introspection metadata for Sample, whose bean descriptor carries the short
 * description "Single crystal sample".
 */
package rentarel.ssi.singlextal.sample;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class SampleBeanInfo extends SimpleBeanInfo {

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor ret = null;

        ret = new BeanDescriptor(Sample.class);
        ret.setShortDescription("Single crystal sample");

        return ret;
    }
}

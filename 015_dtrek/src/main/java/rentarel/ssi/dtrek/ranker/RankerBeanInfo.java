/*
 * Tells JavaBeans introspection to describe Ranker with a short display name and to use JRanker as
 * its customizer.
 */
package rentarel.ssi.dtrek.ranker;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class RankerBeanInfo
extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        // The second constructor argument makes JRanker the customizer class that bean tools open
        // to edit a Ranker.
        BeanDescriptor beanDescriptor = new BeanDescriptor(Ranker.class, JRanker.class);
        beanDescriptor.setShortDescription("d*TREK Ranker");
        return beanDescriptor;
    }
}

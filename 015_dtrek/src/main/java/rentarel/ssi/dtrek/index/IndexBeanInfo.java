package rentarel.ssi.dtrek.index;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Pairs Index with JIndex as its customizer class.
 */
public class IndexBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor result = new BeanDescriptor(Index.class, JIndex.class);
        result.setShortDescription("d*TREK Index");
        return result;
    }
}

/*
 * Makes java.beans encoders persist a ScanSet with the persistence delegate an Encoder supplies
 * for Collection, so the set is written through its contents.
 */
package rentarel.ssi.corex.singlextal;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.SimpleBeanInfo;
import java.util.Collection;

public class ScanSetBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() { 
        final BeanDescriptor bd = new BeanDescriptor(ScanSet.class);
        bd.setValue("persistenceDelegate", new Encoder().getPersistenceDelegate(Collection.class));
        return bd;
    }
}

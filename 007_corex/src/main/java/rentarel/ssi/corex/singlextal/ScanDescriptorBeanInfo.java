/*
 * Tells java.beans encoders to rebuild a ScanDescriptor through its three-argument constructor,
 * using the template, startNum and numFiles values in that order.
 */
package rentarel.ssi.corex.singlextal;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class ScanDescriptorBeanInfo extends SimpleBeanInfo {
	public BeanDescriptor getBeanDescriptor() {
		final BeanDescriptor desc = new BeanDescriptor(ScanDescriptor.class);		
	    final String[] props = { "template", "startNum", "numFiles" };
        desc.setValue("persistenceDelegate",
            new DefaultPersistenceDelegate(props));
		return desc;
	}
}

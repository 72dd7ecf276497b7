/*
 * Tells the java.beans encoder to rebuild a GonioConfig through its constructor, passing the name
 * and the array from getAxes as the axes argument.
 */
package rentarel.ssi.corex.instr;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class GonioConfigBeanInfo extends SimpleBeanInfo {

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor d = new BeanDescriptor(GonioConfig.class);
        d.setValue(
        		"persistenceDelegate",
        		new DefaultPersistenceDelegate(new String[] { "name", "axes" })
        );
        return d;
    }
    
}

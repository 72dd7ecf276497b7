/*
 * Gives the java.beans encoder a persistence delegate that rebuilds an Axis by calling its
 * four-argument constructor with the name, type, units and positionValidator properties.
 */
package rentarel.ssi.corex.instr;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class AxisBeanInfo extends SimpleBeanInfo {

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor d = new BeanDescriptor(Axis.class);
        d.setValue(
        		"persistenceDelegate",
        		new DefaultPersistenceDelegate(new String[] { "name", "type", "units",
        				"positionValidator" })
        );
        return d;
    }
    
}

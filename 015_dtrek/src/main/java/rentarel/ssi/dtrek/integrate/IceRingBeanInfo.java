/*
 * Supplies bean metadata for IceRing so that java.beans XML encoding rebuilds each ring through a
 * constructor taking its min and max properties, in that order.
 */
package rentarel.ssi.dtrek.integrate;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class IceRingBeanInfo extends SimpleBeanInfo {

  @Override
  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor bd = new BeanDescriptor(IceRing.class);
    DefaultPersistenceDelegate pd = new DefaultPersistenceDelegate(new String[] {"min",
                                                                                 "max"});

    bd.setValue("persistenceDelegate", pd);

    return bd;
  }

}

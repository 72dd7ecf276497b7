/*
 * Supplies bean info for ReflectionSource, so XML bean encoding writes a constant as a call to
 * ReflectionSource.valueOf with its name. Decoding then looks up the shared constant instead of
 * constructing a new object.
 */
package rentarel.ssi.dtrek.refine;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class ReflectionSourceBeanInfo extends SimpleBeanInfo {

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(ReflectionSource.class);
        bd.setValue("persistenceDelegate", new RSPersistenceDelegate());
        return bd;
    }

    public static class RSPersistenceDelegate extends PersistenceDelegate {

        /**
         * Identity test: an old and a new value match only when they are the same constant.
         */
        protected boolean mutatesTo(Object o1, Object o2) {
            return (ReflectionSource) o1 == (ReflectionSource) o2;
        }

        protected Expression instantiate(Object oldInstance, Encoder out) {
            ReflectionSource pci = (ReflectionSource) oldInstance;
            return new Expression(oldInstance, ReflectionSource.class, "valueOf", new Object[]{
                    pci.getName()
            });
        }
    }
}

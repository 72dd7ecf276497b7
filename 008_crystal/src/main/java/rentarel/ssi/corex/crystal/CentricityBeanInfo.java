/*
 * Gives java.beans encoders a persistence delegate for Centricity, whose constructor is private,
 * so a stored value is written as a call to Centricity.valueOf with its name and is read back as
 * the same shared constant.
 */
package rentarel.ssi.corex.crystal;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class CentricityBeanInfo extends SimpleBeanInfo {
    
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor descriptor = new BeanDescriptor(Centricity.class);
        // "persistenceDelegate" is the descriptor attribute the java.beans Encoder looks up to
        // find the delegate for a class.
        descriptor.setValue("persistenceDelegate", new SSPersistenceDelegate());
        return descriptor;
    }
        
    public static class SSPersistenceDelegate extends PersistenceDelegate {

        protected boolean mutatesTo(Object oldInstance, Object newInstance) {
            // Centricity does not override equals, so this is an identity test; it holds because
            // valueOf hands back the shared constants.
            return oldInstance.equals(newInstance);
        }
        
        protected Expression instantiate(Object oldInstance, Encoder out) {
            Centricity centricity = (Centricity)oldInstance;
            // For example, CENTROSYMMETRIC is written as Centricity.valueOf("centrosymmetric"),
            // which returns that same constant on decoding.
            return new Expression(oldInstance,
                                  Centricity.class, "valueOf",
                                  new Object[] {centricity.toString()});
        }
    }
       
}

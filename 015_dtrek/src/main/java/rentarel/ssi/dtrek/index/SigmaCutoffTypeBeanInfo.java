/*
 * Tells java.beans encoders how to persist SigmaCutoffType. The value is written as a call to
 * SigmaCutoffType.valueOf with its name. Decoding therefore returns the existing shared constant
 * instead of building a new object.
 */
package rentarel.ssi.dtrek.index;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class SigmaCutoffTypeBeanInfo extends SimpleBeanInfo {
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor desc=new BeanDescriptor(SigmaCutoffType.class);
		// The encoder looks up a bean's delegate under the "persistenceDelegate" attribute of its
		// BeanDescriptor.
		desc.setValue("persistenceDelegate", new PD());
		return desc;
	}
	
	public static class PD extends PersistenceDelegate {
		protected boolean mutatesTo(Object oldInstance, Object newInstance) {
			// Values are singletons, so identity decides whether an old instance can stand for the
			// new one.
			return ((SigmaCutoffType)oldInstance)==((SigmaCutoffType)newInstance);
		}
		
		protected Expression instantiate(Object oldInstance, Encoder out) {
			SigmaCutoffType type=(SigmaCutoffType)oldInstance;
			return new Expression(oldInstance, SigmaCutoffType.class, "valueOf", new Object[] {type.getName()});
		}
	}
}

/*
 * Gives AddOption a persistence delegate, which java.beans encoders find through the descriptor's
 * "persistenceDelegate" value, so each option is written as a call to its class's static valueOf
 * with the option's name.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class AddOptionBeanInfo extends SimpleBeanInfo {
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor descriptor = new BeanDescriptor(AddOption.class);
		descriptor.setValue("persistenceDelegate", 
			new PersistenceDelegate() {
				protected boolean mutatesTo(Object oldInstance, Object newInstance) {
					// Only the very same instance counts as already matching; any other object is
					// instantiated anew.
					return oldInstance == newInstance;
				}

				protected Expression instantiate(Object oldInstance, Encoder out) {
					AddOption s = (AddOption) oldInstance;
					return(new Expression(s, s.getClass(), "valueOf", new Object[] { s.getName() }));
				}
			});
		return(descriptor);
	}
}

/*
 * Registers a persistence delegate for MulOption with java.beans encoders, so decoding an encoded
 * option yields whatever MulOption.valueOf returns for that option's name.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class MulOptionBeanInfo extends SimpleBeanInfo
{
	public BeanDescriptor getBeanDescriptor()
	{
		BeanDescriptor bd = new BeanDescriptor(MulOption.class);
		// Options are encoded as a call to MulOption.valueOf with the option's name
		bd.setValue("persistenceDelegate", new PersistenceDelegate()
		{
			protected boolean mutatesTo(Object oldInstance, Object newInstance)
			{
				// Identity test: a distinct option, even one with the same name, is not treated as
				// reusable and gets its own valueOf expression.
				return oldInstance == newInstance;
			}

			protected Expression instantiate(Object _oldInstance, Encoder env)
			{
				MulOption m = (MulOption) _oldInstance;
				return new Expression(m, m.getClass(), "valueOf", new Object[]{m.getName()});
			}
		});
		return bd;
	}
}

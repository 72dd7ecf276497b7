/*
 * Tells java.beans archiving, such as XMLEncoder, to write a Resolution as a call to
 * Resolution.valueOf with its toString text, because its constructors are private.
 */
package rentarel.ssi.dtrek;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.SimpleBeanInfo;

public class ResolutionBeanInfo extends SimpleBeanInfo {
	public ResolutionBeanInfo() {
	}

	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor bd = new BeanDescriptor(Resolution.class);
		bd.setValue("persistenceDelegate", new PD());
		return bd;
	}
	
	public static class PD extends DefaultPersistenceDelegate {
	    protected Expression instantiate(Object oldInstance, Encoder out) {
	    	Resolution reso = (Resolution) oldInstance;
	        return new Expression(reso, reso.getClass(), "valueOf", new Object[] { reso.toString() });
	    }
	    
	    /**
	     * Equal resolutions count as the same value, so the encoder needs no further statements to
	     * turn one into the other.
	     */
	    protected boolean mutatesTo(Object oldInstance, Object newInstance) {
	        return (oldInstance != null 
	        		&& newInstance != null 
	        		&& oldInstance.equals(newInstance));
	    }
	}
}

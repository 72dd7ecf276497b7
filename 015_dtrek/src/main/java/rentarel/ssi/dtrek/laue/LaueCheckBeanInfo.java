package rentarel.ssi.dtrek.laue;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Pairs LaueCheck with JLaueCheck as its customizer class, which is how the editor UI is found for
 * this step.
 */
public class LaueCheckBeanInfo extends SimpleBeanInfo {
	/**
	 * Returns the bean descriptor for this bean.
	 * 
	 * @return the bean descriptor for this bean.
	 */
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor result = new BeanDescriptor(LaueCheck.class, JLaueCheck.class);
		result.setShortDescription("d*TREK Laue");
		return result;
	}
}

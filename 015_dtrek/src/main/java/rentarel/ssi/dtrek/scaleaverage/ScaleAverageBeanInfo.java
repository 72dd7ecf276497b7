/*
 * Supplies JavaBeans metadata for ScaleAverage, naming its customizer class and a short display
 * description.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

// **************************************************
// Defines the bean info for the ScaleAverage class.
// **************************************************
public class ScaleAverageBeanInfo extends SimpleBeanInfo {

	/**
	 * Constructor.
	 */
	public ScaleAverageBeanInfo() {
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getBeanDescriptor()
	 */
	public BeanDescriptor getBeanDescriptor() {

		// The second argument registers JScaleAverage as the customizer that bean tools open to
		// edit a ScaleAverage.
		BeanDescriptor beanDescriptor = new BeanDescriptor(ScaleAverage.class, JScaleAverage.class);
		beanDescriptor.setShortDescription("d*TREK ScaleAverage");

		return beanDescriptor;
	}
}

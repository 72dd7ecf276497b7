/*
 * Bean metadata for SpaceGroupCheck that names JSpaceGroupCheck as its customizer class and gives
 * the step a short display description, so bean tooling can find the step's editor panel.
 */
package rentarel.ssi.dtrek.spacegroup;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean informaton for {@linkplain SpaceGroupCheck}.
 *
 */
public class SpaceGroupCheckBeanInfo extends SimpleBeanInfo
{
	/**
	 * @see java.beans.BeanInfo#getBeanDescriptor()
	 */
	public BeanDescriptor getBeanDescriptor()
	{
		BeanDescriptor bean = new BeanDescriptor(SpaceGroupCheck.class, JSpaceGroupCheck.class);
		bean.setShortDescription("d*TREK Space Group"); 
		return bean;
	}
}

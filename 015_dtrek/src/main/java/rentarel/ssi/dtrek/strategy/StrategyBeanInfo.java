/*
 * Registers JStrategy as the customizer class for the Strategy bean and gives the bean a short
 * display description.
 */
package rentarel.ssi.dtrek.strategy;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class StrategyBeanInfo extends SimpleBeanInfo
{
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor beanDescriptor =
            new BeanDescriptor(Strategy.class, JStrategy.class);
        beanDescriptor.setShortDescription("d*TREK Strategy");
        return beanDescriptor;
    }
}

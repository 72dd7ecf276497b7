/*
 * Registers JIntegrate as the customizer class for the Integrate bean and gives it a short display
 * name.
 */
package rentarel.ssi.dtrek.integrate;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class IntegrateBeanInfo extends SimpleBeanInfo
{
    public IntegrateBeanInfo()
    {
    }
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor(Integrate.class, JIntegrate.class);
        bd.setShortDescription("d*TREK Integrate");
        return bd;
    }
}

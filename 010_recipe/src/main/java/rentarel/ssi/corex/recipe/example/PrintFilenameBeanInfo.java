/*
 * Pairs the PrintFilename step with JPrintFilename as its customizer and a short description; the
 * Introspector finds this class by its BeanInfo name suffix.
 */
package rentarel.ssi.corex.recipe.example;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class PrintFilenameBeanInfo extends SimpleBeanInfo {

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor( PrintFilename.class, JPrintFilename.class );
        beanDescriptor.setShortDescription( "Print a filename" );
        return beanDescriptor;
    }
}

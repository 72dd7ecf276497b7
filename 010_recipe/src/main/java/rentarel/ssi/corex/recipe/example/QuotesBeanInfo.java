/*
 * Gives the quotes step a short description and, unlike the other steps' bean infos, no customizer
 * class, so getCustomizerClass returns null.
 */
package rentarel.ssi.corex.recipe.example;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes the quotes step.
 */
public class QuotesBeanInfo extends SimpleBeanInfo {

   public BeanDescriptor getBeanDescriptor() {
      BeanDescriptor beanDescriptor = new BeanDescriptor( Quotes.class );
      beanDescriptor.setShortDescription( "Really great quotes" );
      return beanDescriptor;
   }
}

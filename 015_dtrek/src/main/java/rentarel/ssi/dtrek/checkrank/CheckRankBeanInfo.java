/*
 * Registers CheckRank with the JavaBeans introspector, naming JCheckRank as its customizer and
 * attaching a short description and an icon under the "stepIcon" key.
 */
package rentarel.ssi.dtrek.checkrank;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;
import java.net.URL;

import javax.swing.ImageIcon;

public class CheckRankBeanInfo extends SimpleBeanInfo {
   /**
    * The leading slash makes the lookup start at the classpath root, not at this class's package.
    */
   private static final URL cutleryUrl =
      CheckRankBeanInfo.class.getResource("/images/RecipeCard16.gif");

   public BeanDescriptor getBeanDescriptor() {
      BeanDescriptor beanDescriptor =
         new BeanDescriptor(CheckRank.class, JCheckRank.class);
      beanDescriptor.setShortDescription("Executes a collection of steps if rank exceeds threshold");
      beanDescriptor.setValue("stepIcon", new ImageIcon(cutleryUrl));
      return beanDescriptor;
   }
}

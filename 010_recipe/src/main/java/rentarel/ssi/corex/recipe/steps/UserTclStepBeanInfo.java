/*
 * Describes UserTclStep to bean introspection, naming JUserTclStep as its customizer and giving a
 * short description.
 */
package rentarel.ssi.corex.recipe.steps;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class UserTclStepBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor result = new BeanDescriptor(UserTclStep.class, JUserTclStep.class);
        result.setShortDescription("Run a TCL script");
        return result;
    }
}

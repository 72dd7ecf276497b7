/*
 * Tells bean introspection that ExecStep is edited through the JExecStep customizer panel.
 */
package rentarel.ssi.corex.recipe.steps;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class ExecStepBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        return new BeanDescriptor(ExecStep.class, JExecStep.class);
    }
}

/*
 * Describes Pause to bean introspection, naming JPause as its customizer and giving a short
 * description of the prompt.
 */
package rentarel.ssi.corex.recipe.steps;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class PauseBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor result = new BeanDescriptor(Pause.class, JPause.class);
        result.setShortDescription("Prompts the user before continuing");
        return result;
    }
}

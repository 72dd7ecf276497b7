/*
 * Makes XMLEncoder write RecipeVariables with the persistence delegate it uses for Map, instead of
 * treating it as an ordinary bean.
 */
package rentarel.ssi.corex.recipe;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.SimpleBeanInfo;
import java.util.Map;

/**
 * RecipeVariables BeanInfo, used by java.beans.XMLEncoder.
 */
public class RecipeVariablesBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(RecipeVariables.class);
        bd.setValue("persistenceDelegate",(new Encoder()).getPersistenceDelegate(Map.class));
        return bd;
    }
}

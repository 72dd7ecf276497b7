/*
 * Tells XMLEncoder to rebuild a StepContext by passing its overrides, preTask, preViews, postTask
 * and postViews properties, in that order, to the five-argument constructor; the recipe context is
 * not written.
 */
package rentarel.ssi.corex.recipe;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class StepContextBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(StepContext.class);
        bd.setValue("persistenceDelegate", new DefaultPersistenceDelegate(new String[]{"overrides","preTask","preViews","postTask","postViews"}));
        return bd;
    }
}

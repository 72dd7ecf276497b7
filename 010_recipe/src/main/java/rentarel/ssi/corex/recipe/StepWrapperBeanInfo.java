/*
 * Supplies the bean descriptor that XMLEncoder uses for StepWrapper. The persistence delegate
 * writes a wrapper as a call to the (step, stepContext) constructor, reading the arguments through
 * getStep and getStepContext. Two wrappers count as the same instance when they share a class and
 * BeanEquals considers their steps equal.
 */
package rentarel.ssi.corex.recipe;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class StepWrapperBeanInfo extends SimpleBeanInfo
{
    public BeanDescriptor getBeanDescriptor ()
    {
        BeanDescriptor bd = new BeanDescriptor(StepWrapper.class);
        // java.beans encoders look up this "persistenceDelegate" attribute to choose how
        // StepWrapper instances are written.
        bd.setValue("persistenceDelegate", 
            new PD(new String[]{"step", "stepContext"}));
       return bd;
    }
        
    private final class PD extends DefaultPersistenceDelegate
    {
        private PD(String[] args) {
            super(args);
        }

        protected boolean mutatesTo(
            java.lang.Object oldInstance, java.lang.Object newInstance)
        {
            // Returning false here makes the encoder write a new constructor call instead of
            // mutating the existing instance.
            if (newInstance == null || 
                oldInstance.getClass() != newInstance.getClass())
            {
                return false;
            }
            else {
                StepWrapper old = (StepWrapper)oldInstance;
                StepWrapper next = (StepWrapper)newInstance;
                return BeanEquals.equals(old.getStep(), next.getStep());
            }
        }
    }
}

/*
 * Carries a step, the wrapper it came from when one is given, and an optional exception to
 * StepListener callbacks. The event source is the constructor argument; with a wrapper, getStep
 * returns the wrapped step object, otherwise it returns the source itself and getStepWrapper
 * returns null.
 */
package rentarel.ssi.corex.recipe.event;

import java.util.EventObject;

import rentarel.ssi.corex.recipe.StepWrapper;

public class StepEvent extends EventObject
{
   private final Object step;
   private final StepWrapper sw;
   private final Exception e;

   public StepEvent(Object o)
   {
      super(o);
      step = o;
      sw = null;
      e = null;
   }
   
   public StepEvent(StepWrapper o)
   {
      super(o);
      sw = o;
      step = o.getStep();
      e = null;
   }

   public StepEvent(StepWrapper o, Exception ex)
   {
      super(o);
      sw = o;
      step = o.getStep();
      e = ex;
   }
   
   /**
    * @return the step object
    */
   public Object getStep()
   {
      return step;
   }
   
   public StepWrapper getStepWrapper()
   {
      return sw;
   }
   
   /**
    * @return the exception, or null if none was given
    */
   public Exception getException()
   {
      return e;
   }
}

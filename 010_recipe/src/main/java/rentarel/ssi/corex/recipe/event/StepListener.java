package rentarel.ssi.corex.recipe.event;

import java.util.EventListener;

public interface StepListener extends EventListener
{
   /**
    * The step has yet to complete, but it has started to run. The event
    * is called with the step that started running.
    */
   void stepRunning(StepEvent se);
   
   /**
    * Called when the step completes.
    */
   void stepFinished(StepEvent se);
   
   /**
    * Called when a Step decides blocks need to be updated.
    */
   void stepBlocksChanged(StepEvent se);
}

package rentarel.ssi.corex.recipe.example;

import rentarel.ssi.core.Status;
import rentarel.ssi.corex.recipe.AbstractStep;

/**
 * This simple step waits the configured number of seconds,
 * 2 by default. It contains no form or template.
 */
public class Wait extends AbstractStep {
   /**
    * Guards abort and the clearing of currentThread, so abort cannot interrupt the thread once run
    * has cleared it.
    */
   private final Object lock = new Object();
   private int time;
   private Thread currentThread;
   private boolean abort = false;

   public Wait() {
      this( 2 );
   }

   /**
    * Unlike setTime, this does not reject negative values. Thread.sleep then throws
    * IllegalArgumentException.
    */
   public Wait( int time ) {
      super( "Wait" );
      this.time = time;
   }

   public void run() {
      currentThread = Thread.currentThread();
      Status.dispatchMessage( "Waiting for " + String.valueOf( time ) + " seconds..." );
      try {
         // This uses int arithmetic, so values above 2147483 seconds overflow. For example,
         // 2147484 * 1000 exceeds Integer.MAX_VALUE.
         Thread.sleep( time * 1000 );
         synchronized( lock ) {
            abort = false;
            currentThread = null;
         }
      }
      catch( InterruptedException e ) {
         synchronized( lock ) {
            abort = false;
            currentThread = null;
         }
         throw new RuntimeException( e );
      }
   }

   public void abort() {
      synchronized( lock ) {
         // Only a running step is interrupted; otherwise the call has no effect.
         if( currentThread != null ) {
            abort = true;
            currentThread.interrupt();
         }
      }
   }

   /**
    * This is the property that will appear
    * in the designer user interface.
    */
   public int getTime() {
      return time;
   }

   /**
    * This is the property that will appear
    * in the designer user interface.
    */
   public void setTime( int time ) throws IllegalArgumentException {
      if( time < 0 ) throw new IllegalArgumentException( "time must be positive" );
      int oldWaitTime = this.time;
      this.time = time;
      firePropertyChange( "time", oldWaitTime, time );
   }
}

package rentarel.ssi.corex.recipe.example;

import rentarel.ssi.core.Status;
import rentarel.ssi.corex.recipe.AbstractStep;

/**
 * This simple step prints its message to standard output and the status bar.
 */
public class Print extends AbstractStep {
   private String message = "";

   public Print() {
      super( "Print" );
   }

   public void run() {
      System.out.println( message );
      Status.dispatchMessage( message );
   }

   public String getMessage() {
      return message;
   }

   public void setMessage( String message ) {
      String old = this.message;
      this.message = message;
      firePropertyChange( "message", old, message );
   }
}

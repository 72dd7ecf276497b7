/*
 * Recipe step with two double properties; its run reports their sum as a status message, for
 * example "2.0 + 3.0 = 5.0" for 2 and 3.
 */
package rentarel.ssi.corex.recipe.example;

import rentarel.ssi.core.Status;
import rentarel.ssi.corex.recipe.AbstractStep;

/**
 * This simple step adds its two numbers and shows the sum.
 */
public class Add extends AbstractStep {
   private double arg1;
   private double arg2;

   public Add() {
      super( "Add" );
   }

   public void run() {
      Status.dispatchMessage( arg1 + " + " + arg2 + " = " + ( arg1 + arg2 ) );
   }

   public double getArg1() {
      return arg1;
   }

   public void setArg1( double arg1 ) {
      // The old value is kept so the property change event carries both the old and the new value,
      // boxed as Double.
      double old = this.arg1;
      this.arg1 = arg1;
      firePropertyChange( "arg1", Double.valueOf( old ), Double.valueOf( arg1 ) );
   }

   public double getArg2() {
      return arg2;
   }

   public void setArg2( double arg2 ) {
      double old = this.arg2;
      this.arg2 = arg2;
      firePropertyChange( "arg2", Double.valueOf( old ), Double.valueOf( arg2 ) );
   }
}

/*
 * Tracks the beam stop position and sends beam stop moves through the instrument's Tcl thread. The
 * constructor starts at In, routes every Tcl string from the broadcaster into setState, and
 * applies the initial params the same way. setPosition turns a requested position into an
 * asynchronous action command and evaluates it with this object as the second argument.
 */
package rentarel.ssi.instrument;

import rentarel.ssi.core.comm.TclStreamAdapter;
import rentarel.ssi.core.comm.TclStreamBroadcaster;
import rentarel.ssi.core.comm.TclStreamEvent;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclThread;

public class BeamStopState {
   /**
    * Two shared instances compared by reference; there is no way to create a third.
    */
   public static class Position {
      private final String label;
      
      public static final Position IN = new Position("In");
      public static final Position OUT = new Position("Out");
      
      private Position(String label) {
         this.label = label;
      }
      
      public String toString() {
         return label;
      }
   }
   
   private Position position;
   private final TclThread tclThread;
   
   public BeamStopState(TclStreamBroadcaster broadcaster, TclThread tclThread, TclParams params) {
      this.position = Position.IN;
      
      broadcaster.addTclStreamListener(new TclStreamAdapter() {
         public void tclStringReceived(TclStreamEvent event) {
            setState(event.getTclString());
         }
      });
      this.tclThread = tclThread;
      
      setState(params);
   }
   
   public void setPosition(Position pos) {
      InstrTclParams params = new InstrTclParams();
      // The command text is a Tcl comment describing the move, followed by the serialized
      // parameters. Anything other than IN, null included, selects MoveBeamStopOut.
      String cmd = "";
      params.setAsync(true);
      if (pos == Position.IN) {
         params.setAction("MoveBeamStopIn");
         cmd = "# Move beam stop in\n";
      } else {
         params.setAction("MoveBeamStopOut");
         cmd = "# Move beam stop out\n";
      }
      
      cmd += params.toString();
      
      tclThread.eval(cmd, this);
   }
   
   private void setState(TclParams params) {
      
   }
}

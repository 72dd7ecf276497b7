/*
 * Stands in for a goniometer with no hardware. Each action blocks for a set number of seconds,
 * polling an emergency stop flag every 200 ms, and then updates its simulated init and phi state.
 * getState reports init, phi and stopped. Listener registration is accepted but never used.
 */
package rentarel.ssi.hardware;

import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.gonio.Gonio;

public class SimulatedGripGonio implements Gonio {
   /**
    * The length of every simulated move, in seconds.
    */
   private final int delay;
   /**
    * Volatile so that a setStopped call from another thread is seen by the polling loop in
    * simulateMoveCommand.
    */
   private volatile boolean stopped = false;
   private boolean init = false;
   /**
    * Stays null until init, moveToMount or move completes.
    */
   private Double phi = null;
   
   public SimulatedGripGonio() 
   {
      Logger.getLogger(Gonio.class).info(
         "Gonio: simulated (use -Dgonio.speed=x to set speed in seconds)");
      
      // Values outside 0..60 and values that are not integers fall back to 1. A value of 0 makes
      // each move return almost at once.
      String str = System.getProperty("gonio.speed", "1");
      int speed;
      try {
         speed = Integer.parseInt(str);
         if (speed < 0 || speed > 60)
            speed = 1;
      } catch (NumberFormatException e) {
         speed = 1;
      }
      delay = speed;
   }
   
   public void setStopped(boolean stopped) 
   {
      this.stopped = stopped;
   }

   public Object getState(String key) 
   {
      if (key.equals("init"))
         return init ? Boolean.TRUE : Boolean.FALSE;
      else if (key.equals("phi"))
         return phi;
      else if (key.equals("stopped"))
         return stopped ? Boolean.TRUE : Boolean.FALSE;
      else
         return null;
   }

   /**
    * An unknown action name does nothing apart from the stop check, which runs before any action.
    */
   public void performAction(String action, Object[] args) throws Exception 
   {
      checkStop();
      
      if (action.equalsIgnoreCase("init")) {
         init();
      } else if (action.equalsIgnoreCase("moveToMountPosition")) {
         moveToMount();
      } else if (action.equalsIgnoreCase("move")) {
         // args holds name/value pairs, for example {"phi", 45.0}. The value after "phi" must be a
         // Double.
         Double d = (Double)findArg("phi", args);
         if (d == null)
            throw new Exception("phi argument missing");
         movePhi(d);
      }
   }
   
   public void addPropertyChangeListener(PropertyChangeListener listener) 
   {
      // simulated goniometer does not support property change notification
   }

   public void removePropertyChangeListener(PropertyChangeListener listener) 
   {
      // simulated goniometer does not support property change notification
   }

   /**
    * Returns the element after the first one equal to argName, or null if the name is absent. A
    * name in the last slot, with no value after it, is an error.
    */
   private Object findArg(String argName, Object[] args) throws Exception
   {
      for (int i = 0; i < args.length; ++i) {
         if (args[i].equals(argName)) {
            if (i + 1 < args.length)
               return args[i + 1];
            else
               throw new Exception("value expected after '" + argName + "'");
         }
      }
      return null;
   }
   
   private void checkStop() throws Exception
   {
      if (stopped)
         throw new Exception("GonioControl has emergency stop condition");
   }
   
   /**
    * State changes only after the simulated wait ends. A stop during the wait throws first and
    * leaves init and phi unchanged.
    */
   private void init() throws Exception
   {
      simulateMoveCommand("Initialize");
      init = true;
      phi = new Double(0);
   }
   
   private void moveToMount() throws Exception
   {
      simulateMoveCommand("Move goniometer to mount position");
      phi = new Double(0);
   }
   
   private void movePhi(double position) throws Exception
   {
      simulateMoveCommand("Move PHI to " + position);
      phi = new Double(position);
   }
   
   private void simulateMoveCommand(String command) throws Exception
   {
      // With delay 2, the deadline is about 2000 ms away, so the loop checks the stop flag roughly
      // ten times.
      long endTime = System.currentTimeMillis() + delay*1000;
      System.out.println(command + " (you have " + delay + " second(s))");
      while (System.currentTimeMillis() <= endTime) {
         checkStop();
         // An interrupt is swallowed, so the wait always runs until the deadline or until a stop.
         try { Thread.sleep(200); } catch (InterruptedException e) { }
      }
   }
}

package rentarel.ssi.core;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.core.event.StatusListener;
import rentarel.ssi.core.tcl.TclListener;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.tcl.TclThreadEvent;
import rentarel.ssi.core.util.ListenerList;

/**
 * Status is a singlton class that allows other classes to inform a registered
 * StatusListener regarding the status of the system. These include messages
 * and status updates on work. It is also able to place components into a busy
 * or not busy state.
 */
public class Status implements TclListener {
   /** Informational message type. */
   final public static String INFO = "Info";
   /** Error message type. */
   final public static String ERROR = "Error";
   /** Warning message type. */
   final public static String WARNING = "Warning";
   /** Default message type. */
   final public static String DEFAULT = "Info";
   /** Message type for system messages. */
   final public static String XTAL = "xtal";
   /** Message type for x-ray generator messages. */
   final public static String XRAY = "xray";
   /** Message type for shutter messages. */
   final public static String SHUTTER = "shutter";
   /** Message type for server messages. */
   final public static String SERVER = "server";
   /** Message type for Tcl messages. */
   final public static String TCL = "TCL";
   final public static String TCL_ERROR = "TCL Error";
   final public static String STATUS_BAR = "StatusBar";

   private final static ListenerList listeners = new ListenerList();

   private static boolean incremental = false;
   private static int workCount = 0;
   private static final HashMap busyCount = new HashMap();
   private static HashMap busyTypeMap = new HashMap();
   private static HashMap warningManagers = new HashMap();
   private static Logger logger = Logger.getLogger(Status.class);


   private static class BusyType {
      public LinkedList compList = new LinkedList();
      public LinkedList enableList = new LinkedList();
   }

   /**
    * Adds a StatusListener to the list of listeners.
    *
    * @param listener the StatusListener to add.
    */
   public static void addStatusListener(StatusListener listener) {
      listeners.add(listener);
   }

   /**
    * Removes a status listener from the list of listeners.
    *
    * @param listener the StatusListener to remove.
    */
   public static void removeStatusListener(StatusListener listener) {
      listeners.remove(listener);
   }

   /**
    * Adds a component to a busy type to be placed into a busy state.
    *
    * @param busyType the busy type to which the component will be added.
    * @param comp the component that will be added.
    */
   public static void addBusyComponent(String busyType, Component comp) {
      BusyType bType = getBusyType(busyType);
      bType.compList.add(comp);
   }

   /**
    * Removes a component from being placed in a busy state
    *
    * @param busyType the busy type from which the component will be removed.
    * @param comp the component that will be removed.
    */
   public static void removeBusyComponent(String busyType, Component comp) {
      BusyType bType = getBusyType(busyType);
      bType.compList.remove(comp);
   }

   private static BusyType getBusyType(String busyType) {
      BusyType bType = (BusyType)busyTypeMap.get(busyType);
      if (bType == null) {
         bType = new BusyType();
         busyTypeMap.put(busyType, bType);
      }
      return bType;
   }
   /**
    * Registers the Tcl command that will allow Tcl to communicate with the
    * Status class.
    *
    * @param tclThread the Tcl thread.
    */
   public static void registerStatusCommand(TclThread tclThread) {
      tclThread.addTclListener(instance, null);
      tclThread.createCommand("Status", new StatusCommand());
   }

   /**
    * Dispatches a message as an informational message. This message type is
    * useful for updates on the status of the system. For example, a Tcl command
    * could use this function to output updates while moving a motor.
    *
    * @param message the message to output.
    */
   public static void dispatchMessage(final String message) {
      dispatchMessage(message, INFO);
   }

   /**
    * Dispatches a message of a specified type to all listeners. The message is
    * also logged at the level matching its type: error, warning, or
    * informational.
    *
    * @param message the message to dispatch to the user.
    * @param msgType the message type: error, warning, or informational.
    */
   public static void dispatchMessage(final String message,
                                      final String msgType) {
      final Runnable fireMessage = new Runnable() {
         public void run() {
            if (msgType.equals(ERROR)) {
               logger.error(message);
            } else if (msgType.equals(WARNING)) {
               logger.warn(message);
            } else {
               logger.info(message);
            }
            synchronized (listeners) {
               Object[] ll = listeners.getListenerList();
               for (int ii = 0; ii<ll.length; ++ii) {
                  ((StatusListener)ll[ii]).messageDispatched(msgType, message);
               }
            }
         }
      };

      if (SwingUtilities.isEventDispatchThread()) {
         fireMessage.run();
      } else {
         SwingUtilities.invokeLater(fireMessage);
      }
   }

   /**
    * Starts a timer of the specified length that can be displayed in a progress
    * bar.
    *
    * @param description the description of this work.
    * @param mSec the maximum number of milleseconds for the progress bar.
    */
   public static synchronized void startTimedWork(final String description,
                                                  final int mSec) {
      ++workCount;
      if (workCount > 1) {
         return;
      }
      final Runnable fireStartTimedWork = new Runnable() {
         public void run() {
            synchronized (listeners) {
               Object[] ll = listeners.getListenerList();
               for (int ii = 0; ii<ll.length; ++ii) {
                  ((StatusListener)ll[ii]).timedWorkStarted(description, mSec);
               }
            }
         }
      };

      if (SwingUtilities.isEventDispatchThread()) {
         fireStartTimedWork.run();
      } else {
         SwingUtilities.invokeLater(fireStartTimedWork);
      }
   }

   /**
    * Starts a item that requires steps to be displayed in a progress bar.
    *
    * @param description the description of this work.
    * @param minStep the minimum step.
    * @param maxStep the maximum step.
    */
   public static synchronized void startIncrementalWork(
                                             final String description,
                                             final int minStep,
                                             final int maxStep) {
      ++workCount;
      if (workCount > 1) {
         return;
      }
      incremental = true;
      final Runnable fireStartIncrementalWork = new Runnable() {
         public void run() {
            synchronized (listeners) {
               Object[] ll = listeners.getListenerList();
               for (int ii = 0; ii<ll.length; ++ii) {
                  ((StatusListener)ll[ii]).incrementalWorkStarted(
                                description, minStep, maxStep);
               }
            }
         }
      };

      if (SwingUtilities.isEventDispatchThread()) {
         fireStartIncrementalWork.run();
      } else {
         SwingUtilities.invokeLater(fireStartIncrementalWork);
      }
   }

   /**
    * Steps the work by a count of one. Work steps are currently not reported
    * to listeners.
    */
   public static void stepWork() {
      stepWork(1);
   }

   /**
    * Steps the work by the specfied count. Work steps are currently not
    * reported to listeners.
    *
    * @param step the number of steps to perform.
    */
   public static void stepWork(int step) {
   }

   /**
    * Informs all listeners that a single work item has finished.
    */
   public static synchronized void stopWork() {
      assert workCount > 0;
      --workCount;
      if (workCount != 0) {
         return;
      }
      final Runnable fireStopWork = new Runnable() {
         public void run() {
            synchronized (listeners) {
               Object[] ll = listeners.getListenerList();
               for (int ii = 0; ii<ll.length; ++ii) {
                  ((StatusListener)ll[ii]).workStopped();
               }
            }
         }
      };

      if (SwingUtilities.isEventDispatchThread()) {
         fireStopWork.run();
      } else {
         SwingUtilities.invokeLater(fireStopWork);
      }
   }

   /**
    * Stops all work activities.
    */
   public static synchronized void stopAllWork() {
      if (workCount == 0) return;
      workCount = 0;
      final Runnable fireStopWork = new Runnable() {
         public void run() {
            synchronized (listeners) {
               Object[] ll = listeners.getListenerList();
               for (int ii = 0; ii<ll.length; ++ii) {
                  ((StatusListener)ll[ii]).workStopped();
               }
            }
         }
      };

      if (SwingUtilities.isEventDispatchThread()) {
         fireStopWork.run();
      } else {
         SwingUtilities.invokeLater(fireStopWork);
      }
   }

   /**
    * Informs all listeners that the system has entered a busy state for the
    * specified type. This also places components of this busy type into a
    * greyed out state.
    *
    * @param busyType the busy type.
    */
   public static synchronized void enterBusyState(final String busyType) {
      Integer entryCount = (Integer) busyCount.get(busyType);
      if (entryCount == null) {
         busyCount.put(busyType, new Integer(1));
      } else {
         int ii = entryCount.intValue();
         busyCount.put(busyType, new Integer(ii+1));
         if (ii > 0) return;
      }
      final Runnable enterBusy = new Runnable() {
         public void run() {
            synchronized (listeners) {
               Object[] ll = listeners.getListenerList();
               for (int ii = 0; ii<ll.length; ++ii) {
                  ((StatusListener)ll[ii]).busyStateGained(busyType);
               }
            }
            if (busyType != null) disableBusyComponents(busyType);
            disableBusyComponents(null);
         }
      };

      if (SwingUtilities.isEventDispatchThread()) {
         enterBusy.run();
      } else {
         SwingUtilities.invokeLater(enterBusy);
      }
   }

   /**
    * Informs all listeners exit the busy state. This also causes all components
    * placed into this busy type to be activated.
    *
    * @param busyType the busy type.
    */
   public static synchronized void exitBusyState(final String busyType) {
      Integer entryCount = (Integer) busyCount.get(busyType);
      assert entryCount != null;
      int ii = entryCount.intValue();
      busyCount.put(busyType, new Integer(ii-1));
      if (ii > 1) return;
      final Runnable exitBusy = new Runnable() {
         public void run() {
            synchronized (listeners) {
               Object[] ll = listeners.getListenerList();
               for (int ii = 0; ii<ll.length; ++ii) {
                  ((StatusListener)ll[ii]).busyStateLost(busyType);
               }
            }
           if (busyType != null) enableBusyComponents(busyType);
           enableBusyComponents(null);
         }
      };

      if (SwingUtilities.isEventDispatchThread()) {
         exitBusy.run();
      } else {
         SwingUtilities.invokeLater(exitBusy);
      }
   }

   private static void disableBusyComponents(String busyType) {
      BusyType bType = (BusyType)busyTypeMap.get(busyType);
      if (bType == null) {
         return;
      }
      Iterator iter = bType.compList.iterator();
      while (iter.hasNext()) {
         Component comp = (Component) iter.next();
         if (comp.isEnabled()) {
            comp.setEnabled(false);
            bType.enableList.addLast(comp);
         }
      }
   }

   private static void enableBusyComponents(String busyType) {
      BusyType bType = (BusyType)busyTypeMap.get(busyType);
      if (bType == null) {
         return;
      }
      Iterator iter = bType.enableList.iterator();
      while (iter.hasNext()) {
         Component comp = (Component)iter.next();
         comp.setEnabled(true);
      }
      bType.enableList.clear();
   }

   /**
    * Creates a status object.
    */
   private Status() { }

   /** Unique instance of this singlton class. */
   private static Status instance = new Status();

   public void eventCompleted(TclThreadEvent event, Object source) {
      int completionCode = event.getCompletionCode();
      if (completionCode == TclThreadEvent.ERROR) {
         stopAllWork();
      }
   }

   public void eventProcessing(TclThreadEvent event, Object source) {
   }
}

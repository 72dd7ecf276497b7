package rentarel.ssi.corex.singlextal.swing.collectstate;

import java.util.Date;

import rentarel.ssi.corex.singlextal.Scan;

/**
 * Holds a description of the state of a scan.
 */
class ScanState
{
   /**
    * Each state value is fixed once the object is built. Every transition creates a new ScanState
    * through one of the factories.
    */
   private static final int QUEUED = 0;
   private static final int COLLECTING = 1;
   private static final int COMPLETE = 2;
   private static final int INCOMPLETE = 3;
   
   private final Scan scan;
   private final Integer numCollected;
   private final Integer total;
   private final int state;
   private Date queued;
   private Date started;
   private Date finished;
   
   /** Creates a new scan state for a queued scan. **/
   public static ScanState createQueued(Scan scan)
   {
      // A queued scan starts with zero images collected.
      ScanState state = new ScanState(scan, new Integer(0), QUEUED);
      state.queued = new Date();
      return state;
   }
   
   /** Creates a new scan state for a collecting scan that has just started. **/
   public static ScanState createCollecting(Scan scan, Integer collected)
   {
      // No queue time is recorded here, only the start time.
      ScanState state = new ScanState(scan, collected, COLLECTING);
      state.started = new Date();
      return state;
   }
   
   /** Creates a new scan state for a collecting scan that is in progress. **/
   public static ScanState updateCollecting(Scan scan, Integer collected, ScanState previous)
   {
      ScanState state = new ScanState(scan, collected, COLLECTING);
      // Carries over both times so the details view keeps showing them while collection goes on.
      state.queued = previous.queued;
      state.started = previous.started;
      return state;
   }
   
   /** Creates a new scan state for a complete scan. **/
   public static ScanState createComplete(Scan scan, ScanState previous)
   {
      // The collected count is set to the full image count.
      ScanState state = new ScanState(scan, scan.getNumImages(), COMPLETE);
      state.started = previous.started;
      state.finished = new Date();
      return state;
   }
   
   /** Creates a new scan state for an incomplete scan. **/
   public static ScanState createIncomplete(Scan scan, Integer collected, ScanState previous)
   {
      ScanState state = new ScanState(scan, collected, INCOMPLETE);
      // The queue time is not carried over, so finished scans show only the start and stop times.
      state.started = previous.started;
      state.finished = new Date();
      return state;
   }
   
   private ScanState(Scan scan, Integer numCollected, int state)
   {
      this.scan = scan;
      this.numCollected = numCollected;
      // The total is taken from the scan when the state is built.
      total = scan.getNumImages();
      this.state = state;
   }
   
   /** Gets whether this is queued. **/
   public boolean isQueued()
   {
      return state == QUEUED;
   }
   
   /** Gets whether this is currently collecting. **/
   public boolean isCollecting()
   {
      return state == COLLECTING;
   }
   
   /** Gets whether this is completed. **/
   public boolean isComplete()
   {
      return state == COMPLETE;
   }
   
   /** Gets whether this is incomplete. **/
   public boolean isIncomplete()
   {
      return state == INCOMPLETE;
   }
   
   /** Gets the scan. **/
   public Scan getScan()
   {
      return scan;
   }
   
   /** Gets the image number that is recommended as the default value to collect from the next time. 
     * The scan cannot be queued or currently collecting for this to work. **/
   public int getDefaultRecollectStart()
   {
      assert !isCollecting() && !isQueued();
      if (isComplete())
         return scan.getStartImageNumber().intValue();
      // Resumes after the collected images. For example, a start of 1 with 30 images collected
      // gives 31.
      return scan.getStartImageNumber().intValue()+numCollected.intValue();
   }
      
   public String toString()
   {
      StringBuffer buff = new StringBuffer();
            
      // At most one prefix applies, because the state holds a single value.
      if (isQueued())
         buff.append("Queued: ");
      else if (isCollecting())
         buff.append("Collecting: ");
         
      if (isComplete())
         buff.append("Complete: ");
         
      if (isIncomplete())
         buff.append("Incomplete: ");
      
      buff.append(numCollected+" of "+total+" images collected");
      return buff.toString();
   }
   
   public String toVerboseString()
   {
      StringBuffer buff = new StringBuffer(toString()+"\n\n");
      
      if (queued != null)
         buff.append("Queued "+DateUtils.getDateString(queued)+"\n");
      if (started != null)
         buff.append("Started "+DateUtils.getDateString(started)+"\n");
      if (finished != null)
      {
         // Only complete and incomplete states have a finish time. Any finish that is not complete
         // is shown as stopped.
         if (isComplete())
            buff.append("Completed "+DateUtils.getDateString(finished)+"\n");
         else
            buff.append("Stopped "+DateUtils.getDateString(finished)+"\n");
      }
      return buff.toString();
   }
}

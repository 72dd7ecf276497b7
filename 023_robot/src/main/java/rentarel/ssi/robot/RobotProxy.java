/*
 * Base for robot proxies: a non-daemon TaskThread that runs robot tasks one at a time and caches
 * robot state. The cache holds the initialized flag, speed, one mounted sample per mount point and
 * the lock flag. Subclasses supply createTask and change the cache only through the protected
 * setters, which fire PropertyChange events on real changes. Readers use the synchronized getters,
 * get and status, which answer from the cache without touching the robot. The static helpers parse
 * request fields into the typed values that the tasks pass on.
 */
package rentarel.ssi.robot;

import static rentarel.ssi.robot.ActorConstants.*;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.ValueFormatException;
import rentarel.ssi.core.util.concurrent.TaskCompletionHandler;
import rentarel.ssi.core.util.concurrent.TaskThread;

/**
 * Locally or remotely access a robot instance.
 */
public abstract class RobotProxy extends TaskThread {
	
	private boolean initialized = false;
	/**
	 * -1 means the speed is unknown.
	 */
	private int speed = -1;
	/**
	 * The array length is the mount-point count; it starts empty, so getMountPoint rejects every
	 * point until a count is set.
	 */
	private Position[] mountedSample = new Position[0];
    
	/**
	 * The lock flag only changes through Lock requests; queueAction does not consult it.
	 */
	private boolean robotLock = false;
    
	protected Integer defaultMountPoint;
    
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
	protected final Logger logger = Logger.getLogger(getClass());
	
	public RobotProxy(Integer defaultMountPoint) {
		super("RobotProxy");
		this.defaultMountPoint = defaultMountPoint;
		// Non-daemon, so a running proxy thread keeps the JVM alive; this must be set before init
		// calls start.
		setDaemon(false);
	}
	
	/**
	 * Subclasses override this to prime state and then call it to start the thread.
	 */
	public void init() throws Exception {     	
		super.start();
	}
			
	protected abstract RobotTask createTask(final TclParams params);    
    
	public void queueAction(TclParams params) {
		queue(createTask(params));
	}
    
	public void queueActionAndNotify(TclParams params, TaskCompletionHandler handler) {
		queueAndNotify(createTask(params), handler);
	}
	 
	/**
	 * Blocks until the task has run, rethrows any error the task recorded, and returns the result
	 * text or null.
	 */
	public String queueActionAndWait(TclParams params) throws Exception {
		RobotTask task = createTask(params);
		try {
			queueAndWait(task);
			if (task.hasError()) {
				throw task.getError();
			}
		} catch (InterruptedException e) {
			logger.error(e);
			throw e;
		}
		return (task.getResult() == null) ? null : task.getResult().toString();                      
	}
    
	public synchronized boolean getRobotLock() {
		return robotLock;
	}
	
   public synchronized int getMountPointCount() {
       return mountedSample.length;
   }
   
   public synchronized Integer getDefaultMountPoint() {
       return defaultMountPoint;
   }
       
   /**
    * An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
    */
   public synchronized Position getMountedSample(int mountPoint) throws IndexOutOfBoundsException {
       return mountedSample[mountPoint];
   }
   
   /**
    * Answers one status key from the cache; for example, Position at an empty point 2 gives
    * "None", and Speed at -1 gives "Unknown". NeedsSoaking is the negation of isSpecialPin for the
    * requested position, and an unknown key throws.
    */
   public synchronized String get(TclParams params, String key) throws TclParseException {
       if (key.startsWith(INIT_KEY)) {
           return Boolean.toString(initialized);
       } else if (key.equals(POSITION_KEY)) { 
           int mountPoint = getMountPoint(params);   
           Position mounted = mountedSample[mountPoint];
           if (mounted == null) {
               return "None";
           }
           return mounted.toString();
       } else if (key.equals(MOUNTED_KEY)) { 
           int mountPoint = getMountPoint(params);          
           return Boolean.toString(mountedSample[mountPoint] != null);
       } else if (key.equals(MOUNT_POINT_KEY)) {
           return Integer.toString(getMountPoint(params));                       
       } else if (key.equals(MOUNT_POINT_COUNT_KEY)) {
           return Integer.toString(getMountPointCount());
       } else if (key.equals(SPEED_KEY)) {
           if (speed == -1) {
               return "Unknown";
           }
           return Integer.toString(speed);
       } else if (key.equals(NEEDS_SOAKING_KEY)) {
           return Boolean.toString(!getPosition(params).isSpecialPin());                      
       } else if (key.equals(IS_SPECIAL_PIN_KEY)) {
           return Boolean.toString(getPosition(params).isSpecialPin());
       } else {
           throw new TclParseException("Unknown status key '" + key  + "'");
       }        
   }

   /**
    * Each name in the Status list becomes a key in the result; for example, "Init Speed" gives
    * Init and Speed entries. One bad key aborts the whole reply.
    */
   public synchronized TclParams status(TclParams params) throws TclParseException {
	   TclParams result = new TclParams();
	   String[] stringArray = params.getStringArray(STATUS_KEY);
	   for (int i = 0; i < stringArray.length; i++) {
		   result.putString(stringArray[i], get(params, stringArray[i]));
	   }
	   return result; 
   }   	 
   
   public void addPropertyChangeListener(PropertyChangeListener listener) {
       pcs.addPropertyChangeListener(listener);      
   }

   public void removePropertyChangeListener(PropertyChangeListener listener) {
       pcs.removePropertyChangeListener(listener);
   }
    
   // Not synchronized; callers hold this object's lock.
   protected void setRobotLock(boolean robotLock) {
       this.robotLock = robotLock;
   }
   
   protected void setInitialized(boolean initialized) {
       // Events fire only on a change, so the old value is always the negation of the new one.
       if (this.initialized != initialized) {
           this.initialized = initialized;
           firePropertyChange(INIT_KEY, !this.initialized, this.initialized);
       }
   }
   
   protected void setSpeed(int speed) {
       if (this.speed != speed) {
           int previousSpeed = this.speed;
           this.speed = speed;
           firePropertyChange(SPEED_KEY, previousSpeed, this.speed);
       }            
   }

   protected synchronized void setMountPointCount(int mountPointCount) {
       if (this.mountedSample.length != mountPointCount) {
           int previousMountPointCount = this.mountedSample.length;
           // A new count replaces the array with nulls, dropping every cached sample without
           // firing any per-point events.
           this.mountedSample = new Position[mountPointCount];
           firePropertyChange(MOUNT_POINT_COUNT_KEY, previousMountPointCount, mountPointCount);
       }                        
   }

   protected synchronized void setMountedSample(int mountPoint, Position mounted) { 
       // Compared by reference; the event name adds the index, so point 3 fires "Position3".
       if (this.mountedSample[mountPoint] != mounted) {
           Position previousMounted = this.mountedSample[mountPoint];
           this.mountedSample[mountPoint] = mounted;
           firePropertyChange(POSITION_KEY + mountPoint, previousMounted, mounted);
       }
   }  
        
   protected static Position getPosition(TclParams params) throws TclParseException {
       try {
           return Position.valueOf(params.getString(POSITION_KEY));   
       } catch (Exception e) {
           // Any parse failure is reported as a format error that names the raw Position text.
           throw new ValueFormatException(POSITION_KEY, params.getString(POSITION_KEY));
       } 
   }
   
   /**
    * When MountPoint is missing or unreadable, the default is used, if there is one. With a count
    * of 4 and a default of 1, no MountPoint gives 1, while a MountPoint of 4 or -1 throws.
    */
   protected int getMountPoint(TclParams params) throws TclParseException {
       int mountPoint;
       try {
           mountPoint = params.getInt(MOUNT_POINT_KEY);
       } catch (TclParseException e) {
           if (defaultMountPoint == null) {
               throw e;
           }
           mountPoint = defaultMountPoint;
       }
       if (mountPoint < 0 || mountPoint >= getMountPointCount()) {
           throw new ValueFormatException(MOUNT_POINT_KEY, Integer.toString(mountPoint));
       }       
       return mountPoint;        
   }
   
    protected static Object[] getArgsList(TclParams params) throws TclParseException {
        // Returns null, not an empty array, when Args is absent.
        Integer[] argsList = null;
        if (params.containsKey(ARGS_KEY)) {
            int[] array = params.getIntArray(ARGS_KEY);
            argsList = new Integer[array.length];
            for (int i = 0; i < array.length; i++) {
                argsList[i] = new Integer(array[i]);
            }
        }
        return argsList;
    }
    
    protected static int getTimeout(TclParams params) throws TclParseException {
        if (params.containsKey(TIMEOUT_KEY)) {
            return params.getInt(TIMEOUT_KEY);
        }
        return 0;
    }
    
    protected static int getRegister(TclParams params) throws TclParseException {
    	// "@I12" yields 12 and "12" yields 12; a non-numeric register throws
    	// NumberFormatException.
    	String register = params.getString(REGISTER_KEY);
    	if (register.startsWith("@I")) {
    		return Integer.parseInt(register.substring(2));    		
    	} else {
    		return Integer.parseInt(register);
    	}                         
    }
    
    protected static int getSpeed(TclParams params) throws TclParseException {
    	String speedStr = params.getString(SPEED_KEY);
    	try {
    		return Integer.parseInt(speedStr);
    	}  catch (Exception e) {
    		// Falls back to -1 so that an unparsable speed reads as unknown.
    		return -1;
    	}
    	
    }
    
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }            
}

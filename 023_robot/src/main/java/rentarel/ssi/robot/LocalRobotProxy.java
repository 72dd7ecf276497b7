/*
 * Drives a Robot object in the same JVM and keeps RobotProxy's cached state in step with it. The
 * constructor copies the robot's initialized flag, speed, mount-point count and each mounted
 * sample. createTask builds a RobotTask that dispatches on the Lock or Action key, calls the
 * robot, then copies the changed state back while holding this proxy's monitor. That is the same
 * monitor the synchronized getters use, so readers see whole updates. Lock requests change only
 * the proxy's flag and never reach the robot.
 */
package rentarel.ssi.robot;

import static rentarel.ssi.robot.ActorConstants.*;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.actor.robot.Robot;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.ValueFormatException;

/**
 * Locally access an internal (in JVM) robot instance.
 */
public class LocalRobotProxy extends RobotProxy {
    
    private final Robot robot;        
    
    /**
     * defaultMountPoint may be null; then every mount-point action must carry an explicit
     * MountPoint.
     */
    public LocalRobotProxy(Robot robot, Integer defaultMountPoint) {
        super(defaultMountPoint);        
        this.robot = robot;
        setInitialized(robot.isInitialized());
        setSpeed(robot.getSpeed());
        // The count must be set before the loop, because setMountPointCount allocates the array
        // that setMountedSample writes into.
        setMountPointCount(robot.getMountPointCount());
        for (int i = 0; i < robot.getMountPointCount(); i++) {
            setMountedSample(i, robot.getMountedSample(i));
        }
    }
    
    protected RobotTask createTask(final TclParams params) {
        return new RobotTask(params, this) {
            @Override
            protected void run(TclParams params, RobotProxy proxy) throws Exception {
                // A Lock request skips the action dispatch completely, and its reply is built as a
                // "Lock = ..." result string.
                if (params.containsKey(LOCK_KEY)) {
                    String lockAction = params.getString(LOCK_KEY);
                    // Releasing a lock that is not held reports "Lock = false" with a message
                    // instead of throwing.
                    if (lockAction.equals(RELEASE_KEY)) {
                        // The check and the set happen under the outer proxy's monitor, the one
                        // getRobotLock synchronizes on, so two tasks cannot both see the flag
                        // clear.
                        synchronized(LocalRobotProxy.this) {
                            if (getRobotLock()) {
                                setRobotLock(false);
                                setResult("Lock = " + Boolean.toString(false));
                            } else {
                                setResult("Lock = " + Boolean.toString(false) + " " + 
                                        "Message" + " = " + '"' +  "Cannot release an unacquired lock" + '"');
                            }
                        }
                    } else if (lockAction.equals(ACQUIRE_KEY) || lockAction.equals(ATTEMPT_KEY)) {
                        synchronized(LocalRobotProxy.this) {
                            if (getRobotLock()) {
                                setResult("Lock = " + Boolean.toString(true) + " " + 
                                        "Message" + " = " + '"' +  "Lock is not reentrant" + '"');
                            } else {
                                setRobotLock(true);
                                setResult("Lock = " + Boolean.toString(true));
                            }
                        }
                    }
                } else {
                    String action = params.getString(ACTION_KEY);
                    // startsWith is used, so any action beginning with "Init" initializes the
                    // robot.
                    if (action.startsWith(INIT_KEY)) {                  
                        // The robot call runs outside the monitor, so status readers are not
                        // blocked while it works; only the state copy is synchronized.
                        robot.initialize();
                        synchronized(LocalRobotProxy.this) {
                        	setInitialized(robot.isInitialized());
                        	setSpeed(robot.getSpeed());
                        }                    	
                    } else if (action.equals(MOUNT_KEY)) {
                        int mountPoint = getMountPoint(params);
                        robot.mountSample(mountPoint, getPosition(params));
                        synchronized(LocalRobotProxy.this) {
                            // The mounted sample is read back from the robot instead of being
                            // assumed from the request.
                            setMountedSample(mountPoint, robot.getMountedSample(mountPoint));
                        }                        
                    } else if (action.equals(DISMOUNT_KEY)) {
                        int mountPoint = getMountPoint(params);
                        robot.dismountSample(mountPoint);
                        synchronized(LocalRobotProxy.this) {
                            setMountedSample(mountPoint, robot.getMountedSample(mountPoint));
                        }                        
                    } else if (action.equals(ANNEAL_KEY)) {
                        int mountPoint = getMountPoint(params);
                        // Anneal, soak, dry and the dewar actions leave the cached state
                        // unchanged.
                        robot.anneal(mountPoint);                        
                    } else if (action.equals(SOAK_KEY)) { 
                    	robot.soak();
                    } else if (action.equals(STOP_SOAK_KEY)) {
                        robot.stopSoak();
                    } else if (action.equals(DRY_KEY)) {
                        robot.dryGrabber();
                    } else if (action.equals(SET_MOUNTED_KEY)) {
                        // SetMounted only records a sample on both the robot and the cache; it
                        // does not call mountSample.
                        int mountPoint = getMountPoint(params);
                        Position sample = getPosition(params);
                        robot.setMountedSample(mountPoint, sample);
                        synchronized(LocalRobotProxy.this) {
                            setMountedSample(mountPoint, sample);
                        }                        
                    } else if (action.equals(CLEAR_MOUNTED_KEY)) {
                        int mountPoint = getMountPoint(params);
                        robot.setMountedSample(mountPoint, null);
                        synchronized(LocalRobotProxy.this) {
                            setMountedSample(mountPoint, null);
                        }      
                    } else if (action.equals(VERIFY_OK_TO_MOUNT_KEY)) {
                        // The verify actions only call the robot; a refusal surfaces as an
                        // exception, which RobotTask records as the task error.
                        int mountPoint = getMountPoint(params);
                        Position sample = getPosition(params);
                        robot.verifyOkToMount(mountPoint, sample);
                    } else if (action.equals(VERIFY_OK_TO_DISMOUNT_KEY)) {
                        int mountPoint = getMountPoint(params);
                        robot.verifyOkToDismount(mountPoint);
                    } else if (action.equals(OPEN_DEWAR_KEY)) {
                        robot.setDewarOpen(true);
                    } else if (action.equals(CLOSE_DEWAR_KEY)) {
                        robot.setDewarOpen(false);
                    } else if (action.equals(RUN_KEY)) {
                        // argsList is null when no Args key is present, and the timeout is 0 when
                        // Timeout is absent.
                        String program = params.getString(PROGRAM_KEY);
                        Object[] argsList = getArgsList(params);
                        int timeout = getTimeout(params);
                        robot.executeProgram(program, argsList, timeout);
                    } else if (action.equals(GET_REGISTER_KEY)) {
                    	// A register given as "@I5" or "5" both resolve to 5, and the reply is
                    	// "Value = <n>".
                    	int register = getRegister(params);
                    	setResult(VALUE_KEY + " = " + robot.readIntegerRegister(register));
                    } else if (action.equals(SET_REGISTER_KEY)) {
                    	int register = getRegister(params);
                    	int value = params.getInt(VALUE_KEY);
                    	robot.setIntegerRegister(register, value);
                    } else {
                        // Any unmatched action name fails the task with a format error.
                        throw new ValueFormatException(ACTION_KEY, action);                        
                    } 
                }
            }            
        };
    }
}

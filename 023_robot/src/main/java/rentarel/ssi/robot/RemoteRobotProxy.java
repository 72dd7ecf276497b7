/*
 * Forwards robot requests as TclParams over a TclDataClient and updates the cached RobotProxy
 * state from each reply. init must run first: it asks for Init, Speed and MountPointCount, then
 * asks Mounted and Position for every mount point, and only then starts the task thread. Each
 * queued task sends its params as given, apart from a default MountPoint, and parses the reply
 * through the same parseResponse.
 */
package rentarel.ssi.robot;

import static rentarel.ssi.robot.ActorConstants.*;

import java.io.IOException;

import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.tcl.TclParams;

/**
 * Remotely access an internal (in other JVM) robot instance.
 */
public class RemoteRobotProxy extends RobotProxy {
    
    private final TclDataClient robotControl;
    
    /**
     * The int is boxed, so defaultMountPoint is never null here and sendRequest can always fill it
     * in.
     */
    public RemoteRobotProxy(TclDataClient robotControl, int defaultMountPoint) {
        super(new Integer(defaultMountPoint));
        this.robotControl = robotControl;
    }
    
    public void init() throws Exception {
    	// Builds the space-separated status list "Init Speed MountPointCount".
    	StringBuffer initBuffer = new StringBuffer();
    	initBuffer.append(INIT_KEY);
    	initBuffer.append(' ');
    	initBuffer.append(SPEED_KEY);
    	initBuffer.append(' ');
    	initBuffer.append(MOUNT_POINT_COUNT_KEY);
    	TclParams params = new TclParams(ROBOT_COMMAND);
    	params.putString(STATUS_KEY, initBuffer.toString());
        // This reply must set the mount-point count, because the loop below takes its bound from
        // getMountPointCount.
        parseResponse(sendRequest(params));
        
        StringBuffer mountedBuffer = new StringBuffer();
        mountedBuffer.append(MOUNTED_KEY);
        mountedBuffer.append(' ');
        mountedBuffer.append(POSITION_KEY);        
        params = new TclParams(ROBOT_COMMAND);
    	params.putString(STATUS_KEY, mountedBuffer.toString());
        // The one params object is reused, with MountPoint set to i on each pass; a count of 0
        // sends no requests.
        for (int i = 0; i < getMountPointCount(); i++) {
            params.putInt(MOUNT_POINT_KEY, i);
            parseResponse(sendRequest(params));
        }
        // The task thread starts only after the cached state has been primed.
        super.init();
    }

    protected RobotTask createTask(final TclParams params) {
        return new RobotTask(params, this) {
            @Override
            protected void run(TclParams params, RobotProxy proxy) throws Exception {               
                parseResponse(sendRequest(params));
            }          
        };
    }
    
    private TclParams sendRequest(TclParams params) throws IOException {
        // The caller's params gain a MountPoint in place when they lack one.
        if (!params.containsKey(MOUNT_POINT_KEY)) {
            params.putInt(MOUNT_POINT_KEY, defaultMountPoint);
        }
        return robotControl.sendRequest(params, 1000000);
    }

    private void parseResponse(TclParams params) throws Exception {  
        // Look for a robot status update.
        if (params.getCommand().equals(ROBOT_COMMAND)) { 
        	
        	// A Result of "Error" becomes an IOException carrying the Reason text, or a
        	// NullPointerException when no Reason text is given.
        	if (params.containsKey(RESULT_KEY)) {
        		String r = params.getString(RESULT_KEY);
        		if (r.equals("Error")) {
        			String errMsg = params.getString(MESSAGE_KEY);
        			if(errMsg != null) {
        				throw new IOException(errMsg);
        			}
        			else {
        				throw new NullPointerException("null not expected");
        			}
        		}
        	}

        	if (params.containsKey(INIT_KEY)) {
        		setInitialized(params.getBoolean(INIT_KEY));
        	}

        	if (params.containsKey(SPEED_KEY)) { 
                // An unparsable speed is stored as -1, which get reports as "Unknown".
                setSpeed(getSpeed((params)));
            } 
            if (params.containsKey(MOUNT_POINT_COUNT_KEY)) {
                setMountPointCount(params.getInt(MOUNT_POINT_COUNT_KEY));
            }       
            
            if (params.containsKey(MOUNT_POINT_KEY)) { 
                int mountPoint = getMountPoint(params);   
                // When Mounted is false, the point is cleared and the method returns before any
                // Position is read.
                if (params.containsKey(MOUNTED_KEY) && !params.getBoolean(MOUNTED_KEY)) {
                    setMountedSample(mountPoint, null);   
                    return;
                }
                if (params.containsKey(POSITION_KEY)) {
                    try {
                        setMountedSample(mountPoint, getPosition(params));   
                    } catch (Exception e) {
                        setMountedSample(mountPoint, null);                           
                    }           
                }         
            } 
        } else if (params.getCommand().equals("Error")) {
            throw new Exception(params.toString());
        }       
    }    
}

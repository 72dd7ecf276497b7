/*
 * Holds the string keys that the local and remote robot proxies and the remote control link share.
 * They cover the command name, request and reply keys, status field names, lock verbs and action
 * names. The other files pull them in by static import, so each value must match on both sides of
 * a connection.
 */
package rentarel.ssi.robot;

/** 
 * Contains constants that are used between remote and local control systems.
 */
public class ActorConstants {
	/**
	 * Command name of every request RemoteRobotProxy builds; parseResponse compares a reply's
	 * command to it to pick out robot status replies.
	 */
	public static final String ROBOT_COMMAND = "Robot";	

    public static final String ACTION_KEY = "Action";
    public static final String GET_KEY = "Get";
    public static final String STATUS_KEY = "Status";
    public static final String LOCK_KEY = "Lock";
    public static final String RESULT_KEY = "Result";
    /**
     * The key's value is "Reason"; parseResponse reads the error text of an "Error" result from
     * it.
     */
    public static final String MESSAGE_KEY = "Reason";
    
    /**
     * Lock verbs; LocalRobotProxy handles Acquire and Attempt the same way.
     */
    public static final String QUERY_KEY = "Query";
    public static final String ATTEMPT_KEY = "Attempt"; 
    public static final String ACQUIRE_KEY = "Acquire";
    public static final String RELEASE_KEY = "Release";
    public static final String INIT_KEY = "Init";
    public static final String SPEED_KEY = "Speed";

    /**
     * Status field names that RobotProxy.get answers from cached state.
     */
    public static final String POSITION_KEY = "Position";
    public static final String READY_KEY = "Ready";
    public static final String MOUNTED_KEY = "Mounted";
    public static final String MOUNT_POINT_KEY = "MountPoint";
    public static final String MOUNT_POINT_COUNT_KEY = "MountPointCount";
    public static final String NEEDS_SOAKING_KEY = "NeedsSoaking";
    public static final String IS_SPECIAL_PIN_KEY = "IsSpecialPin";

    /**
     * Action names; LocalRobotProxy matches them with equals, so case and spelling must be exact.
     */
    public static final String MOUNT_KEY = "Mount";
    public static final String DISMOUNT_KEY = "Dismount";
    public static final String ANNEAL_KEY = "Anneal";
    public static final String SOAK_KEY = "Soak";
    public static final String STOP_SOAK_KEY = "StopSoak";
    public static final String DRY_KEY = "Dry";
    public static final String SET_MOUNTED_KEY = "SetMounted";
    public static final String CLEAR_MOUNTED_KEY = "ClearMounted";
    public static final String VERIFY_OK_TO_MOUNT_KEY = "VerifyOkToMount";
    public static final String VERIFY_OK_TO_DISMOUNT_KEY = "VerifyOkToDismount";
    
    /**
     * Program and register actions together with the argument keys they read.
     */
    public static final String RUN_KEY = "Run";
    public static final String SET_REGISTER_KEY = "SetRegister";
    public static final String GET_REGISTER_KEY = "GetRegister";
    public static final String OPEN_DEWAR_KEY = "OpenDewar";
    public static final String CLOSE_DEWAR_KEY = "CloseDewar";
    public static final String PROGRAM_KEY = "Program";
    public static final String ARGS_KEY = "Args";
    public static final String TIMEOUT_KEY = "Timeout";
    public static final String REGISTER_KEY = "Register";
    public static final String VALUE_KEY = "Value";
	
	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private ActorConstants() { }
}

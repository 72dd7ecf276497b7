/*
 * Holds the remote-operation settings shared by every module in the process: the port numbers and
 * service tags for the instrument, process and viewer channels, a host address, and one class-wide
 * mode and status. Mode, status and host are static, so a change made through any instance or
 * through the class is seen everywhere. Each boolean query just compares the current value with
 * one enum constant.
 */
package rentarel.ssi.core;

public class RemoteModule extends Module {
	public static final int INSTRUMENT_PORT = 11001;
	public static final int PROCESS_PORT = 11002;
	public static final int VIEWER_PORT = 11003;
	public static final int FILETRANSFER_PORT = 11004;
	public static final String INSTRUMENT_TAG = "RemoteInstrument" ;
	public static final String PROCESS_TAG = "RemoteProcess" ;
	public static final String VIEWER_TAG = "RemoteViewer" ;

	public static String host = new String("127.0.0.1");
	/**
	 * Per-instance name; the no-argument constructor fills it with the runtime class name, so a
	 * subclass gets its own fully qualified name rather than this class's.
	 */
	private final String name;
	// Mode & Status enum comparison constants

	public static enum Mode { LOCAL, CLIENT, SERVER } ;
    public static enum Status { CONNECTED, DISCONNECTED, STARTED, STOPPED };
    /**
     * Mode starts as LOCAL and status as DISCONNECTED until setMode or setStatus is called.
     */
    private static Mode mode = Mode.LOCAL;
    private static Status status = Status.DISCONNECTED;

	public RemoteModule() {
        this.name = getClass().getName();
	}

	public RemoteModule(String name) {
		this.name = name;
	}

	public static boolean isClient() {
		if ( mode == Mode.CLIENT )
		    return true;
		else
	   	    return false;
	}

	public static boolean isServer() {
		if ( mode == Mode.SERVER )
		    return true;
		else
		    return false;
	}

	public static boolean isLocal() {
		if ( mode == Mode.LOCAL )
		    return true;
		else
	    	return false;
	}

	public static boolean isConnected() {
		if ( status == Status.CONNECTED )
		    return true;
		else
	    	return false;
	}

	public static boolean isDisconnected() {
		if ( status == Status.DISCONNECTED )
		    return true;
		else
	    	return false;
	}

	public static boolean isStarted() {
		if ( status == Status.STARTED )
		    return true;
		else
	    	return false;
	}

	public static boolean isStopped() {
		if ( status == Status.STOPPED )
		    return true;
		else
	    	return false;
	}

	public static void setStatus(Status status) {
	    RemoteModule.status = status;
	}

		// Getters and setters
	public static Status getStatus() {
		return status;
	}

	public static Mode getMode() {
		return mode;
	}

	public static void setMode(Mode mode) {
		RemoteModule.mode = mode;
	}

	public static String getHost() {
		return host;
	}

	public static void setHost(String host) {
		RemoteModule.host = host;
	}

}

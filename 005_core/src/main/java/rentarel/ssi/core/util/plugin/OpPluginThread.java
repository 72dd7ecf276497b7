package rentarel.ssi.core.util.plugin;

import javax.swing.SwingUtilities;

/**
 * Worker thread that runs one plugin operation at a time. When each operation finishes, it posts
 * that operation's callback to the Swing event queue.
 */
public class OpPluginThread extends Thread
{
    //=========================================================================
    // members
    //=========================================================================
        
    private final OpPluginSocket socket;
    
    /**
     * Generated, or null if none, during last call to performOperation.
     */    
    private Throwable e = null;
        
    /**
     * This is non-null while an operation is pending or running. It is the worker's signal to
     * proceed.
     */
    private Runnable callback = null;
    
    private String op = null;

    private Object[] args = null;
    
    //=========================================================================
    // constructors
    //=========================================================================

    /**
     * Constructs an OpPluginThread to access a plugin thought a 
     * OpPluginSocket socket object.
     *  
     * @param socket OpPluginSocket to access.
     */
    public OpPluginThread(OpPluginSocket socket)
    {
        super("OpPluginThread");
        // This check applies only when assertions are enabled.
        assert socket != null;
        this.socket=socket;
        // socket is assigned before start, so the worker can already use it once the constructor
        // returns.
        start();
    }
    
    //=========================================================================
    // public methods
    //=========================================================================

    /**
     * Whether an error was generated during the last call to
     * performOperation.
     * 
     * @return true if an error occurred
     */
    public boolean hasError()
    {
        return e != null;
    }
    
    /**
     * Generated, or null if none, during last call to performOperation.
     * 
     * @return the error or null
     */
    public Throwable getError()
    {
        return e;
    }
    
    /**
     * @return error.getMessage(), error.toString(), or null
     */
    public String getErrorMessage()
    {
        if(e == null) return null;
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }
    
    /**
     * Perform operation.  If an error occurs, this can be obtained using
     * the getError() method.  Any Throwable thrown while performing the
     * operation is saved.
     * 
     * @param op unique operation identifier
     * @param args in list of arguments
     * @param callback called when the operation completes by putting it on
     * the system event queue using the SwingUtilities.invokeLater method
     */
    public synchronized void performOperation(String op, Object[] args, 
            		Runnable callback)
    {
        // A new operation may be submitted only after the previous callback has been cleared. A
        // null callback never wakes the worker, so the operation would not run.
        assert this.callback == null;
        this.callback = callback;
        this.args = args;
        this.op = op;
        // This wakes the worker waiting in run.
        notify();    
    }

	public void abortOperation(String op) {
		// This method is not synchronized, so it can reach the plugin while the worker holds the
		// monitor inside performOperation.
		socket.abortOperation(op);
	}
	
    //=========================================================================
    // overridden Thread methods
    //=========================================================================
    
    public void run()
    {
        while(true) {
            synchronized(this) {
                // An interrupt while waiting ends the thread.
                try { while(callback == null) wait(); }
                catch (InterruptedException e) { break; }
                                    
                try {
                    // The error is cleared first, so hasError reflects only this operation.
                    e = null;
                    // The monitor is held for the whole plugin call. performOperation and
                    // isConnected from other threads block until the call returns.
                    socket.performOperation(op, args);
                }
                catch(Throwable e) { this.e = e; }

                // The callback is cleared before posting, so a callback that submits the next
                // operation passes the assert. The callback runs later on the event dispatch
                // thread.
                Runnable callback = this.callback;
                this.callback = null;
                SwingUtilities.invokeLater(callback);
            }
        }
    }
    
    public synchronized boolean isConnected() { return socket.isLinked(); }
    
}

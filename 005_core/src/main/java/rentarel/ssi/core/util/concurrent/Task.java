package rentarel.ssi.core.util.concurrent;

/**
 * A unit of work executed by a task thread.
 */
public abstract class Task 
{
    //-------------------------------------------------------------------------
    // members
    //-------------------------------------------------------------------------

    private TaskCompletionHandler completionHandler;
    /**
     * Only notifyCompletion sets this, and nothing resets it, so a Task runs to completion at most
     * once per flag.
     */
    private volatile boolean done     = false;
    private Object  result   = null;
    private Exception error  = null;
    
    //-------------------------------------------------------------------------
    // public methods
    //-------------------------------------------------------------------------

    /**
     * Was task completed? 
     * 
     * @return true if task was completed
     */
    public boolean isDone() { return done; }

    /*
     * Is there an error?  See getError to obtain the error.
     * 
     * @return error != null
     */
    public boolean hasError() { return error != null; }
    
    /**
     * Get the error.
     * 
     * @return error if one occurred while running else null
     */
    public Exception getError() { return error; }
    
    /**
     * Convenience method to get an error message.
     * 
     * @return error message, or null if error == null, or error.toString()
     * if error.getMessage() == null, or the error message 
     */
    public String getErrorMessage()
    {
    	// Returns null when no error was recorded.
    	if(error == null) return null;
    	
        String s = error.getMessage();
        // This falls back to toString when there is no message. toString includes the class name,
        // so a recorded error always yields a non-null message.
        return s == null ? error.toString() : s;
    }
    
    /**
     * Get result.  Set after call to run method.  The semantics are entirely
     * defined by the application.
     * 
     * @return task result if any (null otherwise)
     */
    public Object getResult() { return result; }

    /**
     * Block (sync) until the task completes.  The current thread will 
     * be locked on the task's monitor.  
     * 
     * @throws InterruptedException
     */
    public final synchronized void sync() throws InterruptedException {
        while(!done) wait();
    }

    //-------------------------------------------------------------------------
    // methods that subclasses must override
    //-------------------------------------------------------------------------

    /**
     * Run task.
     *
     * precondition: task has not been started but it, as any thread, can 
     * be blocked in another task
     * 
     * postconditions: 
     * result == null or result set before task completes
     * error  == null or error set before task completes
     * 
     * @throws Exception if exception occurs
     */
    protected abstract void run() throws Exception;

    //-------------------------------------------------------------------------
    // possible methods subclasses might find useful to override
    //-------------------------------------------------------------------------
    
    /**
     * postconditions: Successful result of task saved as side effect of 
     * the run method is available via getResult method.
     */
    protected void setResult(Object result) { this.result = result; }
    
    /**
     * postconditions: error saved as side effect of run method is available via
     * getError method.
     */
    protected void setError(Exception error) { this.error = error; }
    
    //-------------------------------------------------------------------------
    // task notification support 
    //-------------------------------------------------------------------------

    void setCompletionHandler(TaskCompletionHandler completionHandler) {
        // TaskThread sets this before putting the task on its queue. The put makes the handler
        // visible to the task thread.
        this.completionHandler = completionHandler;
    }

    /**
     * Called by a task thread after executing run method to notify completion
     * handlder of a task's completion.
     */
    public synchronized void notifyCompletion() {
        // done is set before the handler runs, so the handler sees isDone() as true. Threads
        // waiting in sync wake only after the handler returns.
        done = true;
        if(completionHandler != null)
            completionHandler.handleCompletion(this);
        // notifyAll is used because several threads may be blocked in sync on the same task.
        notifyAll();
    }

}

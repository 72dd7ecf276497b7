package rentarel.ssi.director.plugin.job;

import javax.swing.SwingUtilities;

/**
  * A class that the job plugin instance will use to signal back to the
  * pipeline calling it that the last call was completed.
  */
public abstract class CompletionHandler
{
    private final Object sample;
    
    /**
     * Holds the notification for the queued runnable to deliver. Each call made off the event
     * thread replaces it just before queuing.
     */
    private CompletionNotification passToSwingThread = null;

    /**
     * One runnable is reused for every call. It reads passToSwingThread when it runs on the event
     * thread, not when it is queued.
     */
    private Runnable runInSwingThread = new Runnable() {
        public void run() {
            handleCompletion(passToSwingThread);
        }
    };
    
    public CompletionHandler(Object sample)
    {
        this.sample = sample;
    }
    
    /**
     * This and the other return methods call handleCompletion on the caller's thread. Only
     * returnCompletionNotification switches to the event thread.
     */
    public void returnSuccess() 
    {
        handleCompletion(CompletionNotification.createSuccess(sample));
    }
    
    public void returnWarning(String msg) 
    {
        handleCompletion(CompletionNotification.createWarning(sample, msg));
    }
    
    /**
      * Signals failure but does not report an exception back.
      */
    public void returnFailure(String errorMsg) 
    {
        handleCompletion(CompletionNotification.createError(sample, errorMsg));
    }
    
    /**
      * Signals failure and reports an exception back.
      */
    public void returnFailure(Throwable et)
    {
        // The message is null here, but hasError is still true because the throwable is set.
        handleCompletion(CompletionNotification.createError(sample, null, et));
    }
    
    /**
      * Signals a completion.  If the calling thread is the AWT event thread
      * then the completion is handled immediately; otherwise, it is handled
      * later in the AWT event thread.
      */
    public void returnCompletionNotification(final CompletionNotification cn)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            handleCompletion(cn);
        }
        else {
            this.passToSwingThread = cn;
            SwingUtilities.invokeLater(runInSwingThread);
        }
    }
    
    /**
     * When reached through returnCompletionNotification, this always runs on the event thread.
     */
    protected abstract void handleCompletion(CompletionNotification cn);
}

/*
 * Base class for tasks run through a PeerClient. It adds a fatal flag to Task's error state and
 * makes setResult public. Its run does nothing, so a task's outcome comes only from outside calls
 * to setError or setResult.
 */
package rentarel.ssi.director.peer;

import rentarel.ssi.core.util.concurrent.Task;

/**
 * Implements base class for all tasks executed through the PeerClient.
 */
public abstract class PeerTask extends Task {
    
    private final PeerClient peerThread;
    private boolean fatalError = false;
    
    public PeerTask(PeerClient peerThread) {
        this.peerThread = peerThread;
    }
    
    public PeerClient getPeerThread() {
        return peerThread;
    }
    
    public void setError(String message, boolean fatalError) {
        super.setError(new Exception(message));
        this.fatalError = fatalError;
    }
    
    public boolean hasFatalError() {
        // Fatal only counts while an error is actually set.
        return super.hasError() && this.fatalError;
    }
    
    public void setResult(Object result) {
        super.setResult(result);
    }
    
    protected void run() throws Exception {
        // no-op
    }
    
}

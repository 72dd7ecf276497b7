/*
 * Wraps one robot request as a Task: the final run logs the params, calls the subclass's
 * run(params, proxy), and logs the result. It catches any exception, logs it and stores it with
 * setError, so it never escapes run; queueActionAndWait rethrows it.
 */
package rentarel.ssi.robot;

import org.apache.log4j.Logger;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.util.concurrent.Task;

public abstract class RobotTask extends Task {
    protected final TclParams params;
    protected final RobotProxy proxy;
    
    private Logger logger = Logger.getLogger(getClass());
    
    public RobotTask(TclParams params, RobotProxy proxy) {	        
        this.params = params;
        this.proxy = proxy;
    }
    
    /**
     * Final, so a subclass cannot bypass the error capture.
     */
    public final void run() {
        try {
            if (logger.isDebugEnabled()) logger.debug("Robot task run() : params = "+params.toString());
            run(params, proxy);
            if (logger.isDebugEnabled()) {
            	Object r = getResult();
            	if (r == null) {
            		logger.debug("Robot task run() return");
            	} else {
            		logger.debug("Robot task run() returns " + r.toString());
            	}
            }
        } catch (Exception e) {
            logger.error("Robot error: " + e.getMessage(),e);
            setError(e);
        } 
    }    
    
    protected abstract void run(TclParams params, RobotProxy proxy) throws Exception;
}

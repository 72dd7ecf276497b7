package rentarel.ssi.core.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Thread that executes queued tasks one at a time.
 */
public abstract class TaskThread implements Runnable 
{
    //-------------------------------------------------------------------------
    // members
    //-------------------------------------------------------------------------

	private final Thread thread;
    /**
     * This is volatile because stop is called from other threads while the loop reads the flag.
     */
    private volatile boolean running = false;
    /**
     * Every constructor overwrites this. A value of 0 or less blocks in take; a positive value
     * polls with a timeout and calls idle on each timeout.
     */
    private long msecs = 1000; 
    private final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();

    //-------------------------------------------------------------------------
    // constructors
    //-------------------------------------------------------------------------
    
    /**
     * Construct a task thread that will block until the next task arrives
     * (and does not call the idle method).
     */
    public TaskThread(String name) { this(name, 0L); }

    /**
     * Construct a task thread using a blocking queue.
     * 
     * @param msecs time-out value in milliseconds or 0 zero to block until task
     * arrives
     */
    public TaskThread(String name, long msecs) 
    { 
        // For example, msecs = 500 calls idle roughly every 500 ms while the queue stays empty.
        this.msecs = msecs;
        
        // The thread is created but not started. start must be called, and the thread runs this
        // object's run method.
        thread = new Thread(this, name);
    }

    //-------------------------------------------------------------------------
    // public methods
    //-------------------------------------------------------------------------

	public void start() {
		thread.start();
	}
	
    public void stop() {      
        // The flag is cleared by the wake-up task on the task thread, so the loop exits after
        // running that task. Tasks already queued ahead of it still run first, because the queue
        // is FIFO.
        // this task wakes up a thread blocked on the queue
        queue(new Task() {
			protected void run() throws Exception { TaskThread.this.running = false; }});
    }
    
    public void setDaemon(boolean on) {
    	// This must be called before start. Thread.setDaemon throws IllegalThreadStateException
    	// once the thread is alive.
    	thread.setDaemon(on);
    }
    
    public void queue(Task task) {
        // offer on this unbounded queue always succeeds and is not affected by an interrupt.
        taskQueue.offer(task);
    }

    /**
     * @throws InterruptedException 
     */
    public void queueAndWait(Task task) throws InterruptedException {
        // This must not be called from the task thread itself. sync would then wait for a task
        // that only this same thread could run.
        taskQueue.put(task);
        task.sync();
    }

    /**
     * Queue a task to be done asynchronously by the task thread.
     * 
     * @param task task to queue for genration by the task thread
     * @param handler handler object
     */
    public void queueAndNotify(Task task, TaskCompletionHandler handler) {
        // The handler is set before the put, so the task thread sees it when it completes the
        // task.
        task.setCompletionHandler(handler);
        taskQueue.offer(task);
    }
    
    //-------------------------------------------------------------------------
    // Runnable implementation --- the functionality of the task thread itself
    //-------------------------------------------------------------------------

    public final void run() 
    {     
        // begin runs on the task thread, before the loop starts.
        begin();
        running = true;        
        try {
            while (running) 
            {
            	loop();
            	
			// The casts are needed because the queue is raw. take blocks indefinitely; poll
			// returns null after msecs.
			Task task = msecs <= 0? (Task)taskQueue.take()
					: (Task)taskQueue.poll(msecs, TimeUnit.MILLISECONDS);

                // A null task comes only from a timed-out poll.
                if (task == null) { idle(); continue; }
                            
                prepareTask(task);                
                
                try {
                    task.run();
                } catch (Exception e) {
                    // Any Exception from run, checked or runtime, is recorded as the task's error
                    // and does not end the loop.
                    task.setError(e);
                }
                // Completion is signalled on success and on failure alike, so sync callers are
                // always released.
                task.notifyCompletion();            
            }
        } 
        catch (InterruptedException e) {} // interrupted while waiting for a task
        finally { 
            // end runs however the loop exits, whether through stop or an interrupt while waiting.
            end();
        }     
    }
    
	//-------------------------------------------------------------------------
	// template methods
	//-------------------------------------------------------------------------

	/**
	 * Invoked before the main run loop is entered.
	 */
	protected void begin() {}
	
	/**
	 * Invoked throughout the main run loop everytime after the loop flag is 
	 * checked and before a new task is dequeued from the task queue.  If
	 * methods called by this method need to access Swing components, then 
	 * SwingUtilities.invokeAndWait(Runnable) should be used.
	 */
	protected void loop() {}
	
	/**
	 * Invoked when the main run loop is exited.
	 */
	protected void end() {}
    
	/**
	 * Invoked non-blocking case if no task queued.  Never called if msec == 0
	 * in constructor or period can call by stopping thread (via calling the
	 * stop method) when taskQueue is empty. If methods called by this method 
	 * need to access Swing components, then 
	 * SwingUtilities.invokeAndWait(Runnable) should be used.
	 */
    protected void idle() {}    
 
    /**
     * Prepare the task, does nothing by default.  If methods called by this 
     * methods need to access Swing components, then 
     * SwingUtilities.invokeAndWait(Runnable) should be used.
     */
    protected void prepareTask(Task task) {}
}

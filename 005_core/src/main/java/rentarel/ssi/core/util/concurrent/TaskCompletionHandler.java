package rentarel.ssi.core.util.concurrent;

/**
 * Receives notification when a task completes.
 */
public interface TaskCompletionHandler {
    /**
     * Handle notification of task completion if this interface is registered
     * as the completion handler in a task object.
     * 
     * @param task completed task
     */
    public void handleCompletion(Task task);
}

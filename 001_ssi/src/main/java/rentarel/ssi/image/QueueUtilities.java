package rentarel.ssi.image;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;

public class QueueUtilities 
{
    /**
     * Used to retrieve all items from a queue at once. Uses the more efficient
     * <I>drainTo</I> method if it can, but will use <I>take()</I> if no items
     * are immediately available.
     */
    public static void takeAll(BlockingQueue queue, Collection c)
	    throws InterruptedException 
    {
	// drainTo never blocks. take waits, and can throw InterruptedException, only when the queue
	// was empty, and then adds one element. Elements keep queue order.
	LinkedList list = new LinkedList();
	queue.drainTo(list);
	Object t = null;
	// If drainTo() didn't find anything, wait for the next one to become
	// available.
	if (list.isEmpty())
	    list.add(queue.take());
	c.addAll(list);
    }

}

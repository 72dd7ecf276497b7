/*
 * Declares six callbacks, each taking a CollectionEvent, for a scan queued, dequeued, collecting
 * or collected, an image collected, and general collection updates.
 */
package rentarel.ssi.corex.singlextal;

import java.util.EventListener;

public interface CollectionListener extends EventListener
{
    public void scanQueued(CollectionEvent evt);

    public void scanDequeued(CollectionEvent evt);

    public void scanCollecting(CollectionEvent evt);

    public void scanCollected(CollectionEvent evt);

    public void imageCollected(CollectionEvent evt);

    public void collectionUpdate(CollectionEvent evt);
}

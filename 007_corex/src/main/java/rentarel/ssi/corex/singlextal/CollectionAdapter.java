/*
 * Implements every CollectionListener callback with an empty body, so a subclass overrides only
 * the collection events it needs and ignores the rest.
 */
package rentarel.ssi.corex.singlextal;

public class CollectionAdapter implements CollectionListener
{
    public void scanQueued(CollectionEvent evt)
    {
    }

    public void scanDequeued(CollectionEvent evt)
    {
    }

    public void scanCollecting(CollectionEvent evt)
    {
    }

    public void scanCollected(CollectionEvent evt)
    {
    }

    public void imageCollected(CollectionEvent evt)
    {
    }

    public void collectionUpdate(CollectionEvent evt)
    {
    }
}

package rentarel.ssi.core.util;

import java.util.AbstractList;
import java.util.List;

/**
 * Composite view of several {@link List Lists}. The composite list is aware of
 * any changes to the underlying collections.
 *
 * @association   lists  *-1
 */
@SuppressWarnings( {"unchecked"} )
public class CompositeList extends AbstractList
{
    // Cloning copies only the array of references. Replacing entries in the caller's array later
    // has no effect, while changes inside the lists themselves show through.
    private final List[] lists;

    /**
     * Constructs a composite list view of the collections specified.
     *
     * @param lists Collections to include in the composite collection.
     */
    public CompositeList( List[] lists )
    {
        this.lists = lists.clone();
    }

    /**
     * Returns the object at the index location.
     */
    public Object get( int index )
    {
        // Walks the lists in order, subtracting earlier sizes. With sizes 2 and 3, index 3 maps to
        // element 1 of the second list. An index past the total size throws
        // ArrayIndexOutOfBoundsException.
        int n = 0;
        for( int i = 0; i < lists.length; i++ )
        {
            if( index < n + lists[i].size() )
                return lists[i].get( index - n );
            n += lists[i].size();
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Returns the size of this list.
     */
    public int size()
    {
        int n = 0;
        for( int i = 0; i < lists.length; i++ )
            n += lists[i].size();
        return n;
    }

}

package rentarel.ssi.core.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Composite view of several {@link Set Sets}.  The composite set is not aware of any changes
 * to the underlying collections.
 *
 * @association   sets   *-1
 */
@SuppressWarnings( {"unchecked"} )
public class CompositeSet extends AbstractSet
{
    private final Set[] sets;

    /**
     * Constructs a composite collection of the collections specified.
     *
     * @param sets Collections to include in the composite collection.
     */
    public CompositeSet( Set[] sets )
    {
        this.sets = sets.clone();
    }

    /**
     * Returns the size of this set.
     */
    public int size()
    {
        Set s = new LinkedHashSet();
        for( int i = 0; i < sets.length; i++ )
            s.addAll( sets[i] );
        return s.size();
    }

    /**
     * Returns an iterator for this set.
     */
    public Iterator iterator()
    {
        // Builds a fresh LinkedHashSet on every call. An element held by several sets is returned
        // once, in the order of the sets. Removal through this iterator changes only that copy.
        Set s = new LinkedHashSet();
        for( int i = 0; i < sets.length; i++ )
            s.addAll( sets[i] );
        return s.iterator();
    }

}

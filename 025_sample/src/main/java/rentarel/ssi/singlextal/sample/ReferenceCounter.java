package rentarel.ssi.singlextal.sample;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Maintains reference counts to objects.
 */
public class ReferenceCounter {
    /**
     * Maps each entity to the list of refs held on it. An entity is a key only while its list is
     * non-empty.
     */
    private final Map map = new HashMap();


    /**
     * Does the specified entitiy have any current references?
     *
     * @return <code>true</code> if there are any. <code>false</code> if not.
     *
     */
    public boolean hasReferences(Object entity) {
        return map.containsKey(entity);
    }


    public void addReference(Object entity, Object ref) {
        LinkedList refList = (LinkedList)map.get(entity);
        if (refList == null) {
            refList = new LinkedList();
            map.put(entity, refList);
        }
        // A ref is stored once however often it is added, so a single removeReference drops it.
        if (!refList.contains(ref)) {
            refList.add(ref);
        }
    }

    public void removeReference(Object entity, Object ref) {
        LinkedList refList = (LinkedList)map.get(entity);
        if (refList != null) {
            refList.remove(ref);
            if (refList.isEmpty()) {
                // Removing the emptied list keeps hasReferences true only while at least one ref
                // remains.
                map.remove(entity);
            }
        }
    }
}

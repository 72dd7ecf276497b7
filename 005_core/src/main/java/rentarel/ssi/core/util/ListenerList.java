package rentarel.ssi.core.util;

import java.util.EventListener;

/** A collection of EventListener objects. */
public class ListenerList {

    /** Shared empty array used when there are no listeners, so emptiness can be tested by reference. */
    private static final java.util.EventListener[] NULL_ARRAY = new java.util.EventListener[0];

    /**
     * Copy-on-write. add and remove swap in a new array, so an array already handed out never
     * changes while a caller iterates it.
     */
    protected transient volatile EventListener[] listenerList = NULL_ARRAY;


    /** @return an array of the listeners */
    public java.util.EventListener[] getListenerList() {
        // Returns the internal array, not a copy, so writing into it changes the list.
        return listenerList;
    }

    /** @return the number of listeners */
    public int getListenerCount() {
        return listenerList.length;
    }

    /** Add a listener to the list by copying into a new, larger array. */
    public synchronized void add(EventListener l) {
        assert l != null;
        // The reference test holds because remove restores the shared empty array when the list
        // empties.
        if (listenerList == NULL_ARRAY)
            listenerList = new EventListener[] {l};
        else {
            int i =  listenerList.length;
            EventListener[] tmp
                = new EventListener[i + 1];
            System.arraycopy(listenerList, 0, tmp, 0, i);
            tmp[i] = l;
            listenerList = tmp;
        }
    }

    /** Remove a listener from the list by copying into a new, smaller array. */
    public synchronized void remove(EventListener l) {
        assert l != null;
        // find index of l in listenerList
        int index = -1;
        // Matches by identity, not equals. With duplicates, the last occurrence is removed.
        for (int i = listenerList.length - 1; i >= 0; --i) {
            if (listenerList[i] == l) {
                index = i;
                break;
            }
        }
        // If l is in the list, create a new array that's one
        // smaller, copy the contents of the old array, and leave
        // out l.
        if (index != -1) {
            EventListener[] tmp = new EventListener[listenerList.length - 1];
            // Copy the list up to index
            System.arraycopy(listenerList, 0, tmp, 0, index);
            // Copy from one past the index, up to
            // the last element.
            if (index < tmp.length)
                System.arraycopy(listenerList, index + 1, tmp, index, tmp.length - index);
            // Going back to the shared empty array keeps the reference test in add valid.
            listenerList = tmp.length == 0 ? NULL_ARRAY : tmp;
        }
    }
}

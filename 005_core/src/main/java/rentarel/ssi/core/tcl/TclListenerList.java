package rentarel.ssi.core.tcl;

import java.util.EventListener;

/**
 * Holds lists of TclListener- or EventListener-derived listeners.
 *
 */
public class TclListenerList {

  /**
   * An empty list element array
   */
  private static final Element[] NULL_ARRAY = new Element[0];

  /**
   * The list of listener - source pairs
   */
  protected transient Element[] listenerList = NULL_ARRAY;

  /**
   * Get the listeners
   **/
  public Element[] getListenerList() {
    // Returns the live array. Add and remove replace it rather than mutating it, so a caller's
    // copy never changes underneath them.
    return listenerList;
  }

  /**
   * Returns an array of all the listeners registered for the given source,
   * including those registered for any source.
   */
  public synchronized EventListener[] getListeners(Object source) {
    // A null source returns every listener. Listeners registered with a null source match any
    // source.
    EventListener[] ret = new EventListener[getListenerCount(source)];

    int ind = 0,ind2 = 0;
    for(;ind<listenerList.length;ind++)
      if (source == null || listenerList[ind].getSource() == source
        || listenerList[ind].getSource() == null)
        ret[ind2++] = listenerList[ind].getListener();

    return ret;
  }

  /**
   * Return the total number of listeners
   */
  public int getListenerCount() {
    return listenerList.length;
  }

  /**
   * Returns the number of listeners registered for the specified source,
   * including those registered for any source.
   */
  public int getListenerCount(Object source) {
    // Must follow the same matching rule as getListeners, which sizes its array from this count.
    if (source == null)
      return getListenerCount();

    int ret = 0;
    for(int ind=0;ind<listenerList.length;ind++)
      if (listenerList[ind].getSource() == source
        || listenerList[ind].getSource() == null)
           ret++;
    return ret;
  }

	/**
	 * Adds a new listener to this list.
	 * @param	tl	the listener
	 * @param	source	the source the listener is registered for
	 */
  public synchronized void add(EventListener tl,Object source) {
    // Duplicates are allowed. Each add appends a new pair, so listeners keep registration order.
    assert(tl != null);

    if (listenerList == NULL_ARRAY) listenerList = new Element[]{new Element(tl,source)};
    else {
      // copy into and replace after adding new element
      Element[] ret = new Element[listenerList.length+1];
      System.arraycopy(listenerList,0,ret,0,listenerList.length);
      ret[ret.length-1] = new Element(tl,source);
      listenerList = ret;
    }
  }

	/**
	 * Removes an existing listener from this list.
	 * @param	tl	the listener
	 * @param	source	the source the listener was registered for
	 */
  public synchronized void remove(EventListener tl,Object source) {
    assert(tl != null);

    // find the matching element that was added last
    int ind,found = -1;
    for(ind=listenerList.length-1;ind>=0;ind--)
      if (listenerList[ind].getListener().equals(tl) && listenerList[ind].getSource() == source) {
        found = ind;
        break;
      }

    // Removing a pair that is not present does nothing.
    if (found != -1) {
      // copy into/excluding removed element member
      Element[] ret = new Element[listenerList.length-1];
      // first move in up to (not including) "found"
      System.arraycopy(listenerList,0,ret,0,found);
      // then move in anything after
      if (found < ret.length)
        System.arraycopy(listenerList,found+1,ret,found,ret.length-found);

      // use the shared empty array when nothing is left
      listenerList = (ret.length == 0 ? NULL_ARRAY : ret);
    }
  }

  /**
   * Inner class that pairs a listener with the source it is registered for.
   */
  public class Element {
    final EventListener listener;
    final Object source;

    public Element(EventListener listener,Object source) {
      this.listener = listener;
      this.source = source;
    }

    /**
     * Returns the listener of this pair.
     */
    public EventListener getListener() {
      return listener;
    }

    /**
     * Returns the source of this pair.
     */
    public Object getSource() {
      return source;
    }
  }
}

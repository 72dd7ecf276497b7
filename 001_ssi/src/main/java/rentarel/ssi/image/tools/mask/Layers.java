/*
 * List model of mask layers that tells listeners before a removal as well as after it. The early
 * notice lets a listener still read the layer at the removed index and take its actor off the
 * canvas before the entry is gone.
 */
package rentarel.ssi.image.tools.mask;

import java.util.LinkedList;

import javax.swing.AbstractListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** List of MaskLayers */
public class Layers extends AbstractListModel {
  /**
   * Raw list of MaskLayer; getLayerAt casts on the way out.
   */
  private final LinkedList layers = new LinkedList();

  public Layers() {}
  public MaskLayer getLayerAt(int i) {
    return (MaskLayer) layers.get(i);
  }
  public void add(MaskLayer layer) {
    layers.add(layer);
    fireIntervalAdded(this, layers.size()-1, layers.size()-1);
  }
  public MaskLayer remove(int index) {
    // Fires before the removal so LayersListener.intervalRemoving can still get the layer by this
    // index; it fires again afterwards as a normal ListDataListener event.
    fireIntervalRemoving(this, index, index);
    MaskLayer val = (MaskLayer) layers.remove(index);
    fireIntervalRemoved(this, index, index);
    return val;
  }
  public void clear() {
    // Size is saved before clearing; an empty list fires no events, because the range 0..-1 would
    // be invalid.
    int iindex0 = layers.size();
    if (iindex0 > 0) {
      this.fireIntervalRemoving(this, 0, iindex0-1);
    }
    layers.clear();
    if (iindex0 > 0) {
      this.fireIntervalRemoved(this, 0, iindex0-1);
    }
  }
  public int getSize() {
    return layers.size();
  }
  public Object getElementAt(int index) {
    return layers.get(index);
  }
  
  public void addLayersListener(LayersListener listener) {
    // The listener is registered under both keys: as a ListDataListener it gets the inherited
    // added and removed events, and as a LayersListener it gets fireIntervalRemoving.
    listenerList.add(ListDataListener.class, listener);
    listenerList.add(LayersListener.class, listener);
  }
  public void removeLayersListener(LayersListener listener) {
    listenerList.remove(ListDataListener.class, listener);
    listenerList.remove(LayersListener.class, listener);
  }
  protected void fireIntervalRemoving(Object source, int index0, int index1) {
    Object[] listeners = listenerList.getListenerList();
    ListDataEvent e = null;
    // listenerList stores class/listener pairs, so the loop steps by two from the last pair. One
    // event object is made lazily and shared by every matching listener.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == LayersListener.class) {
        if (e == null) {
          e = new ListDataEvent(source, ListDataEvent.INTERVAL_REMOVED, index0, index1);
        }
        ((LayersListener)listeners[i + 1]).intervalRemoving(e);
      }
    }
  }
}

package rentarel.ssi.core.event;

import java.util.EventListener;

/**
 * Defines a listener which will receive notfication of additions, deletions, and changes to a map.
 */
public interface MapListener extends EventListener {

  /**
   * Called when a key/value pair are added to a map
   * 
   * @param event
   *          The event indicating the key/value pair
   */
  public void keyAdded(MapEvent event);

  /**
   * Called when the value of key has changed
   * 
   * @param event
   *          The event indicating the key and value
   */
  public void valueChanged(MapEvent event);

  /**
   * Called when key/value pair has been removed
   * 
   * @param event
   *          The event indicating the key/value pair
   */
  public void keyRemoved(MapEvent event);

}

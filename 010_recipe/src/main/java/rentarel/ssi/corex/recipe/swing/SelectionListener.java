package rentarel.ssi.corex.recipe.swing;

import java.util.EventListener;

/**
 * This interface is used by the GUI to handle accompanying
 * selections associated to SelectionEvents.
 * 
 *
 */
public interface SelectionListener extends EventListener
{
  /**
   * Called when the status of selections may have changed
   * @param ev
   */
  public void selectionChanged(SelectionEvent ev);
}

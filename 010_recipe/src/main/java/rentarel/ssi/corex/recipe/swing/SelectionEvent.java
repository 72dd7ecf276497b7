package rentarel.ssi.corex.recipe.swing;

import java.util.EventObject;

/**
 * This is a GUI-level event indicating that a selection has changed.
 *
 */
public class SelectionEvent extends EventObject
{
  /**
   * Carries only the source; listeners must query it for the new selection.
   */
  public SelectionEvent(Object source)
  {
    super(source);
  }
}

package rentarel.ssi.corex.recipe.event;

import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.core.event.MapListener;

/**
 * Listener for actions on a RecipeVariables object.
 */
public interface RecipeVariablesListener extends MapListener 
{
   /**
    * Called when a reference to a key changes.
    * @param me event information
    */
   void keyReferenceChange(MapEvent me);
}

/*
 * Gives every listener callback an empty body, so a subclass overrides only the events it needs.
 */
package rentarel.ssi.corex.recipe.event;

import rentarel.ssi.core.event.MapEvent;

/**
 * A no-op implementation of RecipeVariablesListener.
 */
public class RecipeVariablesAdapter implements RecipeVariablesListener
{
   public void keyAdded(MapEvent me) {}
   public void valueChanged(MapEvent me) {}
   public void keyRemoved(MapEvent me) {}
   public void keyReferenceChange(MapEvent me) {}
}

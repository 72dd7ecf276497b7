/*
 * Tells XMLEncoder, through a bean descriptor, to rebuild a RecipeContext by passing its
 * recipeVariables property to the one-argument constructor, since the class has no no-argument
 * constructor.
 */
package rentarel.ssi.corex.recipe;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class RecipeContextBeanInfo extends SimpleBeanInfo {
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor bd = new BeanDescriptor(RecipeContext.class);

		// The name must match getRecipeVariables, because the encoder reads that getter to get the
		// constructor argument.
		bd.setValue("persistenceDelegate", new DefaultPersistenceDelegate(
				new String[] { "recipeVariables" }));

		return bd;
	}
}

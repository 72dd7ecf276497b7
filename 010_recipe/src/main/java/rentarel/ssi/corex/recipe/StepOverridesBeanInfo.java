package rentarel.ssi.corex.recipe;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

/**
 *  Bean info that tells the encoder how to persist step overrides.
 */

public class StepOverridesBeanInfo
	extends SimpleBeanInfo {


	/**
	 *  Returns a BeanDescriptor for StepOverrides whose persistence delegate
	 *  rebuilds the overrides from the "map" and "recipeVariables" properties.
	 *
	 *  @return A BeanDescriptor providing overall information about the bean.
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		final BeanDescriptor descriptor = new BeanDescriptor(StepOverrides.class);
		final String propertyNames[] = new String[] {
			"map",
			"recipeVariables"
		};

		// The names must follow the order of the two-argument constructor (map, recipeVariables).
		// Decoding goes through that constructor, which registers the variable references again.
		descriptor.setValue("persistenceDelegate",
			new DefaultPersistenceDelegate(propertyNames));

		return descriptor;
	}
}

/*
 * Supplies bean metadata for DefaultRecipe: JRecipeName as its customizer class, a short
 * description, and an icon stored under the "stepIcon" key.
 */
package rentarel.ssi.corex.recipe;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;
import java.net.URL;

import javax.swing.ImageIcon;

import rentarel.ssi.corex.recipe.swing.JRecipeName;

public class DefaultRecipeBeanInfo extends SimpleBeanInfo {
	private static final URL cutleryUrl = DefaultRecipeBeanInfo.class
			.getResource("/images/RecipeCard16.gif");

	public BeanDescriptor getBeanDescriptor() {
		// A new descriptor is built on every call.
		BeanDescriptor descriptor = new BeanDescriptor(DefaultRecipe.class, JRecipeName.class);
		descriptor.setShortDescription("A collection of steps");
		descriptor.setValue("stepIcon", new ImageIcon(cutleryUrl));
		return descriptor;
	}
}

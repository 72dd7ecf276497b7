package rentarel.ssi.corex.recipe;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up and caches the bean info of step classes, so that step wrappers, editors and the step
 * chooser share one introspection per class.
 */
public class BeanInfoFactory {
	private static final Map CACHE = new HashMap();

	/**
	 * A class that cannot be introspected throws IllegalArgumentException.
	 */
	public static synchronized BeanInfo getBeanInfo(Class beanClass) {
		BeanInfo info = (BeanInfo) CACHE.get(beanClass);
		if (info == null) {
			try {
				info = Introspector.getBeanInfo(beanClass);
			}
			catch (IntrospectionException e) {
				throw new IllegalArgumentException("Unable to introspect " + beanClass.getName() + ": " + e.getMessage(), e);
			}
			CACHE.put(beanClass, info);
		}
		return info;
	}

	/**
	 * Returns the descriptor of the named property; an unknown name throws IllegalArgumentException.
	 */
	public static PropertyDescriptor getPropertyDescriptor(Class beanClass, String propertyName) {
		PropertyDescriptor[] descriptors = getBeanInfo(beanClass).getPropertyDescriptors();
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getName().equals(propertyName)) {
				return descriptors[i];
			}
		}
		throw new IllegalArgumentException(propertyName + " is not a property of " + beanClass.getName());
	}
}

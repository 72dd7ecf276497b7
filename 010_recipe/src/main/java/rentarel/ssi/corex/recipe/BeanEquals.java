/*
 * Compares two objects by JavaBeans properties. Objects of the same class whose class declares its
 * own equals(Object) use that method. Otherwise each property with both a getter and a setter that
 * is not marked transient is compared with the same rule, recursively. BeanInfo results are cached
 * per class in a static map.
 */
package rentarel.ssi.corex.recipe;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.log4j.Logger;

class BeanEquals {
	private static final Logger LOGGER = Logger.getLogger(BeanEquals.class);
	/**
	 * Filled on the first request for each class; when introspection fails nothing is stored, so
	 * the next call tries again.
	 */
	private static final HashMap BEAN_INFO_MAP = new HashMap();

	private static BeanInfo getBeanInfo(Class clazz) {
		BeanInfo info = (BeanInfo) BEAN_INFO_MAP.get(clazz);
		if (info == null) {
			try {
				info = Introspector.getBeanInfo(clazz);
				BEAN_INFO_MAP.put(clazz, info);
			} catch (IntrospectionException ie) {
				LOGGER.warn("Unable to get bean info of bean", ie);
			}
		}
		return info;
	}

	static boolean equals(Object lhs, Object rhs) {
		if (lhs == rhs) {
			return true;
		} else if (lhs == null || rhs == null) {
			return false;
		} else if (lhs.getClass() != rhs.getClass()) {
			return false;
		} else {
			Class clazz = lhs.getClass();
			if (definesEquals(clazz)) {
				return lhs.equals(rhs);
			} else {
				BeanInfo bi = getBeanInfo(clazz);
				PropertyDescriptor[] pds = bi.getPropertyDescriptors();
				boolean equal = true;
				// Stops at the first differing property; a getter that throws is logged, and that
				// property is then treated as equal.
				for (int i = 0; equal && i < pds.length; ++i) {
					PropertyDescriptor pd = pds[i];
					Method read = pd.getReadMethod();
					if (read != null && pd.getWriteMethod() != null
							&& !isTransient(clazz, pd)) {
						try {
							equal = equals(read.invoke(lhs, null), read.invoke(
									rhs, null));
						} catch (Exception e) {
							LOGGER
									.warn("Unable to get property of bean", e);
						}
					}
				}
				return equal;
			}
		}
	}

	/**
	 * Finds the descriptor with the same name in this class's BeanInfo and reads its "transient"
	 * attribute; if none is set it tries the superclass. Running past the top of the hierarchy
	 * means not transient.
	 */
	private static boolean isTransient(Class clazz, PropertyDescriptor pd) {
		if (clazz == null) {
			return false;
		}
		String name = pd.getName();
		PropertyDescriptor[] pds = getBeanInfo(clazz).getPropertyDescriptors();
		for (int i = 0; i < pds.length; ++i) {
			PropertyDescriptor spd = pds[i];
			if (name.equals(spd.getName())) {
				Object value = spd.getValue("transient");
				if (value != null) {
					return Boolean.TRUE.equals(value);
				}
			}
		}
		return isTransient(clazz.getSuperclass(), pd);
	}

	/**
	 * getDeclaredMethod sees only methods declared in clazz itself, so an equals inherited from a
	 * parent class does not count.
	 */
	private static boolean definesEquals(Class clazz) {
		boolean definesEquals = false;
		try {
			clazz.getDeclaredMethod("equals", new Class[] { Object.class });
			definesEquals = true;
		} catch (NoSuchMethodException nsme) {
			// the class does not declare its own equals
		}
		return definesEquals;
	}
}

/*
 * Loads a class by name and presents its readable JavaBean properties as an ordered list addressed
 * by index, so callers can list, read, write and parse values by position. The constructor
 * introspects the class once, filters and sorts the property descriptors, and builds a map from
 * name to index. Every later method looks up a descriptor by that index, so indices keep the
 * meaning fixed at construction. Reads and writes call the descriptor's accessor methods by
 * reflection, and parsing hands off to ParseUtilities with the boxed property type.
 */
package rentarel.ssi.director.util;

import java.beans.Beans;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
  * BeanWrapper object that wraps a class name as a Bean that can be used 
  * for populating sample properties from a set of objects being configured as
  * beans.
  */
public class BeanWrapper implements PropertyInterface
{
    private final String beanName;
    private Class bean;
    /**
     * Descriptors left after filtering, in sorted order; a descriptor's position here is the
     * property index that every accessor takes.
     */
    private ArrayList props;
    /**
     * Maps each property name to its Integer position in props; it is filled only in the
     * constructor.
     */
    private HashMap propMap = new HashMap();
    
    public BeanWrapper(String className, ClassLoader cl) 
            throws ClassNotFoundException, IntrospectionException {
        beanName = className;
        // Passing true initializes the class, so its static initializers run at this point.
        bean = Class.forName(className, true, cl);

        PropertyDescriptor[] pds = Introspector.getBeanInfo(bean).getPropertyDescriptors();
        this.props = new ArrayList(pds.length);
        for (int i = 0; i < pds.length; i++) {
            // Skips the "class" property that every object gets from getClass, properties with no
            // getter, and properties flagged hidden or expert.
            if (!pds[i].getName().equals("class")) {
                if (pds[i].getReadMethod() != null) {
                    if (!pds[i].isHidden() && !pds[i].isExpert()) {
                        props.add(pds[i]);
                    }
                }
            }
        }
        
        // Sorts by an Integer "order" attribute on each descriptor; a descriptor without one, or
        // with a non-Integer value, sorts after every ordered one. Given orders 3 and 1 plus one
        // unordered property, the result is 1, 3, then the unordered one.
        Comparator c = new Comparator() {
            public int compare(Object o1, Object o2) {
                PropertyDescriptor pd1 = (PropertyDescriptor) o1;
                PropertyDescriptor pd2 = (PropertyDescriptor) o2;
                Object order1 = pd1.getValue("order");
                Object order2 = pd2.getValue("order");
                
                if (order1 == null || !(order1 instanceof Integer)) {
                    if (order2 == null || !(order2 instanceof Integer)) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
                if (order2 == null || !(order2 instanceof Integer)) {
                    return -1;
                }
                
                if ((Integer) order1 < (Integer) order2) {
                    return -1;
                }
                else if ((Integer) order1 > (Integer) order2) {
                    return 1;    
                }
                else {
                    return 0;
                }
            }
        };
        // Collections.sort is stable, so unordered properties and ties keep the order in which the
        // introspector returned them.
        Collections.sort(props, c);

        for (int i = 0; i < props.size(); i++) {
            PropertyDescriptor pd = (PropertyDescriptor) props.get(i);
            // Runs after the sort so the stored indices match positions in props.
            propMap.put(pd.getName(), new Integer(i));                
        }
    }
    
    public Class getBeanClass()
    {
        return bean;    
    }

    public Object newInstance() throws Exception
    {
        try {
            // instantiate with the class loader that loaded the bean class
            return Beans.instantiate(bean.getClassLoader(), beanName);
        } 
        catch (ClassNotFoundException e) {
            // A missing class gives null instead of an exception; other failures pass on to the
            // caller.
            return null;
        }
    }
    
    public int getPropertyCount()
    {
        return props.size();    
    }
    
    public int getPropertyIndex(String name) 
    {
        Integer index = (Integer) propMap.get(name);
        if (index == null) {
            // An unknown name gives -1 rather than an exception.
            return -1;
        }
        return index.intValue();
    }
    
    public String getPropertyName(int index)
    {
        return ((PropertyDescriptor) props.get(index)).getName();
    }

    public String getPropertyDisplayName(int index)
    {
        return ((PropertyDescriptor) props.get(index)).getDisplayName();
    }
    
    public boolean isPropertyEditable(int index) 
    {
        // Editable means the property has a setter; read-only properties are still listed.
        return ((PropertyDescriptor) props.get(index)).getWriteMethod() != null;
    }
    
    public Class getPropertyType(int index) 
    {
        Class cl = ((PropertyDescriptor) props.get(index)).getPropertyType();
        // Primitive types are mapped to their wrapper classes, so int becomes Integer and callers
        // always get an object type to convert to.
        if (cl.isPrimitive()) {
            if (cl == Boolean.TYPE) {
                return Boolean.class;
            }
            if (cl == Integer.TYPE) {
                return Integer.class;
            }
            if (cl == Double.TYPE) {
                return Double.class;
            }
            if (cl == Character.TYPE) {
                return Character.class;
            }
            if (cl == Byte.TYPE) {
                return Byte.class;
            }
            if (cl == Short.TYPE) {
                return Short.class;
            }
            if (cl == Long.TYPE) {
                return Long.class;
            }
            if (cl == Float.TYPE) {
                return Float.class;
            }
        }
        return cl;
    }
    
    public PropertyDescriptor getPropertyDescriptor(int index)
    {
        return (PropertyDescriptor) props.get(index);
    }
    
    public String[] getPropertyEnumeration(Object beanInst, int index) 
    {
        // Create the property editor
        PropertyDescriptor pd = ((PropertyDescriptor) props.get(index));
        // The editor is built for the given instance; null means the descriptor has no editor.
        PropertyEditor pe = pd.createPropertyEditor(beanInst);
        if (pe == null) {
            return null;
        }
        // getTags gives the fixed set of allowed text values, or null when the editor places no
        // limit on them.
        return pe.getTags();
    }
    
    public void setPropertyValue(Object inst, int index, Object value) 
            throws Throwable {
        try {
            // Callers should check isPropertyEditable first, because a read-only property has no
            // write method.
            Method m = ((PropertyDescriptor) props.get(index)).getWriteMethod();
            m.invoke(inst, new Object[] { value });    
        } 
        catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex) {
            // Unwraps the setter's own exception, so a validation error thrown by the setter
            // reaches the caller as it was thrown.
            throw ex.getCause();
        }
    }
    
    public Object getPropertyValue(Object inst, int index) 
    {
        try {
            Method m = ((PropertyDescriptor) props.get(index)).getReadMethod();
            return m.invoke(inst, new Object[0]);        
        } 
        catch (Exception ex) {
            // Any reflection failure, including one thrown by the getter, is wrapped in an
            // unchecked exception.
            throw new RuntimeException(ex);
        }
    }
    
    public Object parsePropertyValue(int index, Object value) 
    {
        // Converts to the boxed type from getPropertyType, so the value for an int property is
        // parsed to an Integer.
        return ParseUtilities.convertObjectType(value, getPropertyType(index));
    }
}

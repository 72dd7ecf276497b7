package rentarel.ssi.director.util;

/**
 * Indexed access to the properties of an object: names, display names, types, editability,
 * values, and parsing of entered values into the property type.
 */
public interface PropertyInterface
{
    public int getPropertyCount();

    /**
     * Returns the index of the named property, or -1 if there is none.
     */
    public int getPropertyIndex(String name);

    public String getPropertyName(int index);

    public String getPropertyDisplayName(int index);

    public Class getPropertyType(int index);

    public boolean isPropertyEditable(int index);

    public Object getPropertyValue(Object owner, int index);

    public void setPropertyValue(Object owner, int index, Object value) throws Throwable;

    /**
     * Converts a value, such as text typed into a table, to the type of the property.
     */
    public Object parsePropertyValue(int index, Object value);
}

package rentarel.ssi.director.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Conversion of entered values to property types, and glob matching of names.
 */
public class ParseUtilities
{
    private ParseUtilities() { }

    /**
     * Converts a value to the given type. A value already of that type is returned as is. Other
     * values are converted from their text, trimmed; blank text gives null except for String.
     * Numbers convert between number types. Other types are built with a static valueOf(String)
     * or a String constructor.
     *
     * @throws IllegalArgumentException if the value cannot be converted, for example "abc" to
     *         Double (NumberFormatException)
     */
    public static Object convertObjectType(Object value, Class type)
    {
        if (value == null || type.isInstance(value))
            return value;
        if (type == String.class)
            return value.toString();
        if (value instanceof Number && Number.class.isAssignableFrom(type))
        {
            Number number = (Number) value;
            if (type == Integer.class) return new Integer(number.intValue());
            if (type == Double.class) return new Double(number.doubleValue());
            if (type == Long.class) return new Long(number.longValue());
            if (type == Float.class) return new Float(number.floatValue());
            if (type == Short.class) return new Short(number.shortValue());
            if (type == Byte.class) return new Byte(number.byteValue());
        }
        String text = value.toString().trim();
        if (text.length() == 0)
            return null;
        if (type == Boolean.class)
        {
            if (text.equalsIgnoreCase("true")) return Boolean.TRUE;
            if (text.equalsIgnoreCase("false")) return Boolean.FALSE;
            throw new IllegalArgumentException("'" + text + "' is not true or false");
        }
        if (type == Integer.class) return Integer.valueOf(text);
        if (type == Double.class) return Double.valueOf(text);
        if (type == Long.class) return Long.valueOf(text);
        if (type == Float.class) return Float.valueOf(text);
        if (type == Short.class) return Short.valueOf(text);
        if (type == Byte.class) return Byte.valueOf(text);
        if (type == Character.class)
        {
            if (text.length() != 1)
                throw new IllegalArgumentException("'" + text + "' is not a single character");
            return new Character(text.charAt(0));
        }
        if (type == File.class)
            return new File(text);
        try
        {
            try
            {
                Method valueOf = type.getMethod("valueOf", new Class[] { String.class });
                if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType()))
                    return valueOf.invoke(null, new Object[] { text });
            }
            catch (NoSuchMethodException e)
            {
                // try a constructor below
            }
            Constructor constructor = type.getConstructor(new Class[] { String.class });
            return constructor.newInstance(new Object[] { text });
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new IllegalArgumentException(cause.getMessage(), cause);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Cannot convert '" + text + "' to " + type.getName());
        }
    }

    /**
     * Matches a name against a glob pattern: '*' matches any run of characters, '?' any one
     * character, "[abc]" or "[a-z]" one of a set, and '\' quotes the next character. For example
     * "Peer*" matches "Peer42".
     */
    public static boolean globMatch(String pattern, String name)
    {
        if (pattern == null || name == null)
            return false;
        return globMatch(pattern, 0, name, 0);
    }

    private static boolean globMatch(String pattern, int p, String name, int n)
    {
        while (p < pattern.length())
        {
            char c = pattern.charAt(p);
            if (c == '*')
            {
                for (int i = n; i <= name.length(); i++)
                {
                    if (globMatch(pattern, p + 1, name, i))
                        return true;
                }
                return false;
            }
            if (n >= name.length())
                return false;
            char ch = name.charAt(n);
            if (c == '?')
            {
                p++;
            }
            else if (c == '[' && pattern.indexOf(']', p + 1) != -1)
            {
                int end = pattern.indexOf(']', p + 1);
                boolean found = false;
                for (int i = p + 1; i < end; i++)
                {
                    if (i + 2 < end && pattern.charAt(i + 1) == '-')
                    {
                        if (ch >= pattern.charAt(i) && ch <= pattern.charAt(i + 2))
                            found = true;
                        i += 2;
                    }
                    else if (ch == pattern.charAt(i))
                    {
                        found = true;
                    }
                }
                if (!found)
                    return false;
                p = end + 1;
            }
            else
            {
                if (c == '\\' && p + 1 < pattern.length())
                    c = pattern.charAt(++p);
                if (c != ch)
                    return false;
                p++;
            }
            n++;
        }
        return n == name.length();
    }
}

package rentarel.ssi.core.tcl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper object for Tcl parameter lists, paired with string Tcl command.
 * 
 * @see TclParseException
 * @see KeyNotFoundException
 * 
 * @see ValueFormatException
 */
public class TclParams implements Serializable {

    // Constants ................................................................

    /** Default Tcl parser. */
    private static final TclParser DEFAULT_PARSER = new TclParser();

    /** Regular expression checking for special characters in rendered values. */
    private static final String SPECIAL_CHAR_REGEX = ".*[\\[\\\\\"\\$\\s].*";

    // Static methods ...........................................................

    /** Create an unmodifiable view of the given TclParams object. */
    public static TclParams unmodifiable(TclParams x) {
        // The copy constructor fills the copy's map before it is wrapped below, so putAll
        // succeeds. Values are shared with x, not copied.
        TclParams copy = new TclParams(x) {
            public void setCommand(String command) {

                // Throw an exception if a set method is called..
                throw new UnsupportedOperationException();
            }
        };
        // From here on every put and remove throws UnsupportedOperationException from the wrapped
        // map. This includes putObject and the typed put methods.
        copy.params = Collections.unmodifiableMap(copy.params);
        return copy;
    }

    public static TclParams createFromStringValues(Object[] fromObject)
            throws TclParseException {
        // Null elements stay null, matching the null that tokenize produces for an empty token.
        String[] aFromString = new String[fromObject.length];
        for (int i = 0; i < fromObject.length; i++) {
            aFromString[i] = fromObject[i] == null ? null : fromObject[i]
                    .toString();
        }
        // A String[] binds to the Object[] constructor, so a leading command is detected when the
        // third element is "=".
        return new TclParams(aFromString);
    }

    // Private instance variables ...............................................

    /** Tcl command string description. */
    private String command;

    /** Parameter list represented as a list of object/key value pairs. */
    private transient Map params;

    /** Assigned Tcl parser capable of string parsing to various objects. */
    private transient TclParser parser;

    // Constructors .............................................................

    /**
     * Raw default constructor used by the main constructors to do low-level
     * initialization.
     */
    public TclParams() {
        this.parser = DEFAULT_PARSER;
        // Starts empty rather than null so equals and hashCode can call methods on the command.
        this.command = new String();
        // A LinkedHashMap keeps insertion order, which fixes the order of toString output and of
        // serialized pairs. Putting an existing key again keeps its first position.
        this.params = this.createMap();

    }

    /** Copy constructor. */
    public TclParams(TclParams toCopy) {
        this();
        this.command = toCopy.getCommand();
        // Shallow copy: the map is new, but stored values, arrays included, are shared with
        // toCopy.
        putAll(toCopy);
    }

    /**
     * Create a parameter list from a Tcl string representation.
     * 
     * @param toBeParsed
     *            input String, in form Tcl command param = val param = val...
     */
    public TclParams(String toBeParsed) throws TclParseException {
        this();
        // For example "move x = 1 y = {a b}" gives command "move", x mapped to "1" and y mapped to
        // "a b".
        Object tokens[] = DEFAULT_PARSER.tokenize(toBeParsed);
        parseFromObjectArray(tokens);
    }

    /**
     * Create a parameter list from an array of raw object values.
     * 
     * @param toBeParsed
     *            input object array, of contents command param = val param =
     *            val...
     */
    public TclParams(Object[] toBeParsed) throws TclParseException {
        this();
        parseFromObjectArray(toBeParsed);
    }

    /**
     * Create a parameter list from a Tcl string representation, or a previous
     * TclParams object, or a Java-array representation.
     * 
     * @param tclParams
     *            input string, in form Tcl command param = val param = val...
     */
    public TclParams(Object tclParams) throws TclParseException {
        this();
        if (tclParams instanceof String) {

            // If given a string, just run through regular constructor.
            this.parseFromObjectArray(DEFAULT_PARSER
                    .tokenize((String) tclParams));
        } else if (tclParams instanceof TclParams) {

            // If TclParams, get list and construct as is.
            TclParams listCpy = (TclParams) tclParams;
            this.command = listCpy.getCommand();
            this.putAll(listCpy);
        } else {
            // Sanity check for array of stuff..

            if (tclParams.getClass().isArray()) {
                try {
                    // A primitive array such as int[] fails this cast and is reported as a parse
                    // error.
                    Object objVector[] = (Object[]) tclParams;
                    this.parseFromObjectArray(objVector, 0, objVector.length);
                } catch (ClassCastException cce) {
                    throw new TclParseException(
                            "TclParams can only be parsed from an array "
                                    + "if the array is non-primitive");
                }
            } else {
                throw new TclParseException(
                        "Valid types that can be passed into TclParams(Object) "
                                + "are String, TclParams and Object[]");
            }
        }
    }

    /** Generic parsing function for inline Tcl string parsing. */
    private void parseFromObjectArray(Object toBeParsed[])
            throws TclParseException {
        // Length decides the form. 0 is an empty list, 1 a bare command and 2 is always illegal.
        // With 3 or more, the list is "cmd k = v ..." when the third token is "=", else "k = v
        // ...".
        if (toBeParsed.length == 0) {
            // Allow for empty parameter lists...
        } else if (toBeParsed.length == 1) {
            // Only command string.
            if (toBeParsed[0] == null) {
                // A lone empty token, as from "{}", tokenizes to null and cannot serve as a
                // command.
                throw new TclParseException("Tcl string is formatted illegally");
            }
            command = toBeParsed[0].toString();
        } else if (toBeParsed.length == 2) {
            // Illegal parameter string...
            throw new TclParseException("Tcl string is formatted illegally");
        } else if (toBeParsed[2] != null && toBeParsed[2].toString().equals("=")) {
            // Present format is command p = x ...
            command = toBeParsed[0].toString();
            // Skips the command; the remaining count must still be a multiple of three. So "a = ="
            // is read as command "a" plus two tokens and is rejected.
            parseFromObjectArray(toBeParsed, 1, toBeParsed.length - 1);
        } else {
            // Present format is p = x ...
            parseFromObjectArray(toBeParsed, 0, toBeParsed.length);
        }
    }

    /** Sub method for object parsing. */
    private void parseFromObjectArray(Object toBeParsed[], int startIdx,
            int toParse) throws TclParseException {
        // Each parameter is exactly three tokens: key, "=" and value. For example 6 tokens make
        // two parameters, while 7 are rejected before any value is stored.
        if (toParse % 3 != 0) {
            throw new TclParseException("Tcl string is formatted illegally");
        }

        // Process the parameter string...
        for (int i = startIdx; i < startIdx + toParse; i += 3) {
            // Process triplets.
            if (toBeParsed[i] == null || toBeParsed[i + 1] == null
                    || !toBeParsed[i + 1].toString().equals("=")) {
                throw new TclParseException("Tcl string is formatted "
                        + "illegally");
            }
            // Keys are stored by their text and values raw, so an empty value token arrives as
            // null. A repeated key overwrites the earlier value.
            putObject(toBeParsed[i].toString(), toBeParsed[i + 2]);
        }
    }

    // ------ Parameter list query and modification ------

    /** Returns the string command. */
    public String getCommand() {
        return command;
    }

    /** Returns true if the given key is attached to a param. */
    public boolean containsKey(Object key) {
        // Also true for a key mapped to null, which the getters treat differently from a missing
        // key.
        return params.containsKey(key);
    }

    /** Returns the key set represented by this list. */
    public Set keySet() {
        return params.keySet();
    }

    /**
     * Put all of the parameters in the given TclParams object into this
     * TclParams.
     */
    public void putAll(TclParams tclParams) {
        params.putAll(tclParams.params);
    }

    /**
     * Return the object value stored in key - throws KeyNotFoundException if
     * undefined.
     * 
     * @param key
     *            - key to look up
     * @return generic object described by list
     */
    public Object getObject(String key) throws KeyNotFoundException {
        // get alone cannot tell a missing key from one mapped to null. The missing case throws;
        // the null case returns null.
        if (!containsKey(key)) {
            throw new KeyNotFoundException(key);
        }

        return params.get(key);
    }

    /**
     * Return the String value stored in key - an empty string if the value is
     * null.
     * 
     * @param key
     *            - key to look up
     * @return string described by list value
     */
    public String getString(String key) throws KeyNotFoundException {
        Object obj = getObject(key);
        if (obj == null) {
            // A null value, including one from an empty token, reads back as "".
            return "";
        }

        return obj.toString();
    }

    /**
     * Return the integer value corresponding to key.
     * 
     * @param key
     *            - key to look up
     * @return int described by list value
     */
    public int getInt(String key) throws KeyNotFoundException,
            ValueFormatException {
        int ret;
        Object value = null;
        try {
            value = getObject(key);
            // A key that is present with a null value is a format error, not KeyNotFoundException.
            if (value == null) {
                throw new ValueFormatException(key, value);
            }

            if (value instanceof Number) {
                // Numbers convert with Java narrowing: a Double 3.9 gives 3 and a Long 4294967297
                // gives 1.
                ret = ((Number) value).intValue();
            } else {
                // Text must be a plain decimal integer, so "3.0" or " 3" fails and becomes
                // ValueFormatException.
                ret = Integer.parseInt(value.toString());
            }
        } catch (NumberFormatException ex) {
            throw new ValueFormatException(key, value);
        }

        return ret;
    }

    /**
     * Return the long integer value corresponding to key.
     * 
     * @param key
     *            - key to look up
     * @return long int described by list value
     */
    public long getLong(String key) throws KeyNotFoundException,
            ValueFormatException {
        long ret;
        Object value = null;
        try {
            value = getObject(key);
            if (value == null) {
                throw new ValueFormatException(key, value);
            }

            if (value instanceof Number) {
                // A Double 3.9 gives 3; text such as "1e3" is rejected by Long.parseLong.
                ret = ((Number) value).longValue();
            } else {
                ret = Long.parseLong(value.toString());
            }
        } catch (NumberFormatException ex) {
            throw new ValueFormatException(key, value);
        }

        return ret;
    }

    /**
     * Return the floating point value corresponding to key.
     * 
     * @param key
     *            - key to look up
     * @return float described by list value
     */
    public float getFloat(String key) throws KeyNotFoundException,
            ValueFormatException {
        float ret;
        Object value = null;
        try {
            value = getObject(key);
            if (value == null) {
                throw new ValueFormatException(key, value);
            }

            if (value instanceof Number) {
                ret = ((Number) value).floatValue();
            } else {
                // Text accepts whatever Float.parseFloat does, such as "1e3" or "NaN".
                // Out-of-range text such as "1e50" gives Infinity, not an error.
                ret = Float.parseFloat(value.toString());
            }
        } catch (NumberFormatException ex) {
            throw new ValueFormatException(key, value);
        }

        return ret;
    }

    /**
     * Return the double value corresponding to key.
     * 
     * @param key
     *            - key to look up
     * @return double described by list value
     */
    public double getDouble(String key) throws KeyNotFoundException,
            ValueFormatException {
        double ret;
        Object value = null;
        try {
            value = getObject(key);
            if (value == null) {
                throw new ValueFormatException(key, value);
            }

            if (value instanceof Number) {
                ret = ((Number) value).doubleValue();
            } else {
                // Text such as "1e3" gives 1000.0; too-large text gives Infinity rather than an
                // exception.
                ret = Double.parseDouble(value.toString());
            }
        } catch (NumberFormatException ex) {
            throw new ValueFormatException(key, value);
        }

        return ret;
    }

    /**
     * Return the boolean value corresponding to key.
     * 
     * @param key
     *            - key to look up
     * @return boolean value of value corresponding to key.
     */
    public boolean getBoolean(String key) throws KeyNotFoundException,
            ValueFormatException {
        boolean value;
        Object objValue = getObject(key);
        // Null is reported as a format error for this key before any conversion is tried.
        if (objValue == null) {
            throw new ValueFormatException(key, objValue);
        }

        try {
            value = getBoolean(objValue);
        } catch (IllegalArgumentException ex) {
            throw new ValueFormatException(key, objValue);
        }

        return value;
    }

    /**
     * Return the boolean value corresponding to value.
     * 
     * @param value
     *            the value to convert to a boolean
     * @return boolean the boolean representation of value
     * @throws IllegalArgumentException
     *             if the value does not represent a boolean
     */
    private static boolean getBoolean(Object value)
            throws IllegalArgumentException {
        boolean ret;
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }

        String strVal = value.toString();
        // Boolean values are taken directly; anything else goes by its text, so an Integer 1 reads
        // as true.
        if (value instanceof Boolean) {
            ret = ((Boolean) value).booleanValue();
        } else if (strVal.equals("1") || strVal.equalsIgnoreCase("ON")
                || strVal.equalsIgnoreCase("TRUE")
                || strVal.equalsIgnoreCase("YES")) {
            // Only "1" and "0" must match exactly. ON/OFF, TRUE/FALSE and YES/NO match in any
            // case, so "Yes" is true and "2" throws.
            ret = true;
        } else if (strVal.equals("0") || strVal.equalsIgnoreCase("OFF")
                || strVal.equalsIgnoreCase("FALSE")
                || strVal.equalsIgnoreCase("NO")) {
            ret = false;
        } else {
            throw new IllegalArgumentException(value
                    + " cannot be converted to a boolean");
        }

        return ret;
    }

    /**
     * Returns a String array associated with the specified key.
     * 
     * @param key
     *            The key to look up.
     * @throws KeyNotFoundException
     *             Thrown if a parameter matching the given key is not found.
     * @throws ValueFormatException
     *             If the given data cannot be converted to String[]
     * @return String[] A string value described by list value.
     */
    public String[] getStringArray(String key) throws KeyNotFoundException,
            ValueFormatException {
        String ret[] = null;

        Object obj = getObject(key);
        if (obj == null) {
            // A null value reads as an empty array rather than an error.
            ret = new String[0];
        } else if (obj instanceof String[]) {
            // Simple case, array of strings...
            ret = (String[]) obj;
        } else if (obj.getClass().isArray()) {
            // Probably array of objects, make strings from objects..
            int len = Array.getLength(obj);
            ret = new String[len];
            for (int i = 0; i < len; i++) {
                if (Array.get(obj, i) == null) {
                    // Null elements become "" here. A parsed string below instead yields null for
                    // each empty token, e.g. "a {} b" gives "a", null, "b".
                    ret[i] = "";
                } else {
                    ret[i] = Array.get(obj, i).toString();
                }
            }
        } else {
            // Likely a string that needs Tcl parsing...
            try {
                // The text is read as a Tcl list: "a {b c} d" gives "a", "b c" and "d".
                ret = parser.parseStringArray(obj.toString());
            } catch (TclParseException tpe) {
                throw new ValueFormatException(key);
            }
        }

        // A stored String[] is returned itself, not copied, so changes by the caller change this
        // list.
        return ret;
    }

    public boolean[] getBooleanArray(String key) throws KeyNotFoundException,
            ValueFormatException {
        // Element text goes through getBoolean, so "ON 0 yes" gives true, false, true. An
        // unrecognised word becomes ValueFormatException.
        boolean ret[] = null;

        Object value = getObject(key);
        try {
            Object obj = getObject(key);
            if (obj == null) {
                ret = new boolean[0];
            } else if (value instanceof boolean[]) {
                // Simple case, array of boolean...
                ret = (boolean[]) value;
            } else if (value.getClass().isArray()) {
                // Array of objects which could represent boolean...
                ret = arrayToBooleanArray(value);
            } else {
                // Some string which needs to be parsed...
                ret = arrayToBooleanArray(parser.parseStringArray(value
                        .toString()));
            }
        } catch (TclParseException ex) {
            throw new ValueFormatException(key, value);
        } catch (IllegalArgumentException ex) {
            throw new ValueFormatException(key, value);
        }

        assert (ret != null);
        return ret;
    }

    /**
     * Returns the integer array associated with the specified key.
     * 
     * @param key
     *            The key to look up.
     * @return int[] The int values described by list value.
     */
    public int[] getIntArray(String key) throws KeyNotFoundException,
            ValueFormatException {
        // A stored int[] is returned itself, not copied. NumberFormatException is an
        // IllegalArgumentException, so bad element text lands in the second catch.
        int ret[] = null;

        Object value = getObject(key);
        try {
            Object obj = getObject(key);
            if (obj == null) {
                ret = new int[0];
            } else if (value instanceof int[]) {
                // Simple case, array of ints...
                ret = (int[]) value;
            } else if (value.getClass().isArray()) {
                // Array of objects which could represent ints...
                ret = arrayToIntArray(value);
            } else {
                // Some string which needs to be parsed...
                ret = arrayToIntArray(parser.parseStringArray(value.toString()));
            }
        } catch (TclParseException ex) {
            throw new ValueFormatException(key, value);
        } catch (IllegalArgumentException ex) {
            throw new ValueFormatException(key, value);
        }
        assert (ret != null);
        return ret;
    }

    /**
     * Returns the long integer array associated with the specified key.
     * 
     * @param key
     *            The key to look up.
     * @return long[] The long values described by list value.
     */
    public long[] getLongArray(String key) throws KeyNotFoundException,
            ValueFormatException {
        // A stored long[] is returned itself; failures are reported with the key only, without the
        // value.
        long ret[] = null;
        Object value = getObject(key);
        try {
            Object obj = getObject(key);
            if (obj == null) {
                ret = new long[0];
            } else if (value instanceof long[]) {
                // Simple case, array of longs...
                ret = (long[]) value;
            } else if (value.getClass().isArray()) {
                // Array of objects which could represent longs...
                ret = arrayToLongArray(value);
            } else {
                // Some string which needs to be parsed...
                ret = arrayToLongArray(parser.parseStringArray(value.toString()));
            }
        } catch (TclParseException ex) {
            throw new ValueFormatException(key);
        } catch (IllegalArgumentException ex) {
            throw new ValueFormatException(key);
        }

        assert (ret != null);
        return ret;
    }

    /**
     * Returns the float array associated with the specified key.
     * 
     * @param key
     *            The key to look up.
     * @return float[] The float values described by list value.
     */
    public float[] getFloatArray(String key) throws KeyNotFoundException,
            ValueFormatException {
        float ret[] = null;
        Object value = getObject(key);
        try {
            Object obj = getObject(key);
            if (obj == null) {
                ret = new float[0];
            } else if (value instanceof float[]) {
                // Simple case, array of floats...
                ret = (float[]) value;
            } else if (value.getClass().isArray()) {
                // Array of objects which could represent floats...
                ret = arrayToFloatArray(value);
            } else {
                // Some string which needs to be parsed...
                ret = arrayToFloatArray(parser.parseStringArray(value.toString()));
            }
        } catch (TclParseException ex) {
            throw new ValueFormatException(key);
        } catch (IllegalArgumentException ex) {
            throw new ValueFormatException(key);
        }

        assert (ret != null);
        return ret;
    }

    /**
     * Returns the double array associated with the specified key.
     * 
     * @param key
     *            The key to look up.
     * @return double[] The double values described by list value.
     */
    public double[] getDoubleArray(String key) throws KeyNotFoundException,
            ValueFormatException {
        double ret[] = null;
        Object value = getObject(key);
        try {
            Object obj = getObject(key);
            if (obj == null) {
                ret = new double[0];
            } else if (value instanceof double[]) {
                // Simple case, array of doubles...
                ret = (double[]) value;
            } else if (value.getClass().isArray()) {
                // Array of objects which could represent doubles...
                ret = arrayToDoubleArray(value);
            } else {
                // Some string which needs to be parsed...
                ret = arrayToDoubleArray(parser.parseStringArray(value
                        .toString()));
            }
        } catch (TclParseException ex) {
            throw new ValueFormatException(key, value);
        } catch (NumberFormatException ex) {
            throw new ValueFormatException(key, value);
        }

        assert (ret != null);
        return ret;
    }

    /**
     * Returns the BigDecimal array associated with the specified key.
     * 
     * @param key
     *            The key to look up.
     * @return BigDecimal[] The BigDecimal values described by the list value.
     */
    public BigDecimal[] getBigDecimalArray(String key)
            throws KeyNotFoundException, ValueFormatException {
        BigDecimal ret[] = null;
        Object value = getObject(key);
        try {
            Object obj = getObject(key);
            if (obj == null) {
                ret = new BigDecimal[0];
            } else if (value instanceof BigDecimal[]) {
                // Simple case, array of BigDecimal...
                ret = (BigDecimal[]) value;
            } else if (value.getClass().isArray()) {
                // Array of objects...
                ret = new BigDecimal[Array.getLength(value)];
                for (int i = 0, len = ret.length; i < len; i++) {
                    // Elements are built from their text, so a Double 0.1 becomes exactly 0.1
                    // rather than its binary expansion.
                    ret[i] = new BigDecimal(String.valueOf(Array.get(value, i)));
                }
            } else {
                // Some string which needs to be parsed...
                String str[] = parser.parseStringArray(value.toString());
                ret = new BigDecimal[str.length];
                for (int i = 0, len = ret.length; i < len; i++) {
                    // Each list element must be BigDecimal syntax; for example "1.50" keeps scale
                    // 2.
                    ret[i] = new BigDecimal(String.valueOf(str[i]));
                }
            }
        } catch (TclParseException ex) {
            throw new ValueFormatException(key, value);
        } catch (NumberFormatException ex) {
            throw new ValueFormatException(key, value);
        }

        assert (ret != null);
        return ret;
    }

    /**
     * Return the TclParams value stored in key.
     * 
     * @param key
     *            The key to look up.
     * @return TclParams The parsed TclParams Value, or a new instance if
     *         null
     */
    public TclParams getTclParams(String key) throws KeyNotFoundException,
            ValueFormatException {
        TclParams ret = null;

        Object value = getObject(key);
        if (value == null) {
            ret = new TclParams();
        } else if (value instanceof TclParams) {
            // The stored instance is returned itself, so changes made through it show up in this
            // list.
            ret = (TclParams) value;
        } else {
            try {
                // The text is parsed as a whole parameter list, e.g. "cmd a = 1" gives command
                // "cmd" and a mapped to "1".
                ret = parser.parseTclParams(value.toString());
            } catch (TclParseException tpe) {
                throw new ValueFormatException(key);
            }
        }

        return ret;
    }

    /**
     * Return the TclParams array stored in key.
     * 
     * @param key
     *            The key to look up.
     * @return tclParams The parsed TclParams values, or an empty array if
     *         null
     */
    public TclParams[] getTclParamsArray(String key)
            throws KeyNotFoundException, ValueFormatException {

        TclParams ret[] = null;

        try {
            Object value = getObject(key);
            if (value == null) {
                ret = new TclParams[0];
            } else if (value instanceof TclParams[]) {
                ret = (TclParams[]) value;
            } else if (value.getClass().isArray()) {
                // Array of objects, make TclParams from objects...
                ret = new TclParams[Array.getLength(value)];
                for (int i = 0, len = ret.length; i < len; i++) {
                    Object obj = Array.get(value, i);
                    if (obj == null) {
                        // Null elements become empty lists, so the result has no null entries.
                        ret[i] = new TclParams();
                    } else if (obj instanceof TclParams) {
                        ret[i] = (TclParams) obj;
                    } else {
                        // Each element stands for a whole parameter list, so a string element such
                        // as "a = 1" is parsed on its own.
                        ret[i] = parser.parseTclParams(obj.toString());
                    }
                }
            } else {
                // The text is first split as a Tcl list, then each element is parsed. For example
                // "{a = 1} {b = 2}" gives two objects.
                ret = parser.parseTclParamsArray(value.toString());
            }
        } catch (TclParseException tpe) {
            throw new ValueFormatException(key);
        }

        return ret;
    }

    // ------ Accessor method public methods ------

    /**
     * Modifies the Tcl string command.
     * 
     * @param newCommand
     *            New command value to put.
     */
    public void setCommand(String newCommand) {
        this.command = newCommand;
    }

    /**
     * Put the generic object corresponding to the given key.
     * 
     * @param key
     *            (String) name of key for parameter to be added
     * @param newParamObject
     *            (Object) Object that will be put under key
     */
    public void putObject(String key, Object newParamObject) {

        // All put methods go through here...
        params.put(key, newParamObject);

    }

    /**
     * Put the string corresponding to the given key.
     * 
     * @param key
     *            (String) name of key for parameter to be added
     * @param newParamString
     *            (String) String that will be put under key
     */
    public void putString(String key, String newParamString) {
        putObject(key, newParamString);
    }

    /**
     * Puts an array into this object.
     * 
     * @param key
     *            The key to associate the array with.
     * @param array
     *            The array to put.
     */
    public void putArray(String key, Object array) {
        putObject(key, array);
    }

    /**
     * Put the integer value described by key.
     * 
     * @param key
     *            (String) name of key for parameter to be added
     * @param newParamInt
     *            (int) Integer that will be put under key
     */
    public void putInt(String key, int newParamInt) {
        // Boxed so the typed getters take the Number path instead of parsing text.
        putObject(key, new Integer(newParamInt));
    }

    /**
     * Put the long integer value described by key.
     * 
     * @param key
     *            (String) name of key for parameter to be added
     * @param newParamLong
     *            (long) Long integer that will be put under key
     */
    public void putLong(String key, long newParamLong) {
        putObject(key, new Long(newParamLong));
    }

    /**
     * Put the floating point value described by key.
     * 
     * @param key
     *            (String) name of key for parameter to be added
     * @param newParamFloat
     *            (float) Float that will be put under key
     */
    public void putFloat(String key, float newParamFloat) {
        putObject(key, new Float(newParamFloat));
    }

    /**
     * Put the double value described by key.
     * 
     * @param key
     *            (String) name of key for parameter to be added
     * @param newParamDouble
     *            (double) Double that will be put under key.
     */
    public void putDouble(String key, double newParamDouble) {
        putObject(key, new Double(newParamDouble));
    }

    /**
     * Put the boolean associated with the given key.
     * 
     * @param key
     *            (String) name of key for parameter to be added
     * @param newParamBoolean
     *            (boolean) boolean that will be put under key.
     */
    public void putBoolean(String key, boolean newParamBoolean) {
        // Stored as a Boolean, which toString renders as ON or OFF and getBoolean reads back.
        putObject(key, new Boolean(newParamBoolean));
    }

    /**
     * Removes the parameter associated with the key specified.
     * 
     * @param key
     *            The key to associate with the parameter to remove.
     */
    public void remove(String key) {
        // Removing an absent key changes nothing.
        params.remove(key);
    }

    // ------ Conversion and equality methods ------

    /** Render and return as Tcl readable string. */
    @Override
    public String toString() {
        assert (params != null) : "params must be non-null.";

        final StringBuffer buff = new StringBuffer();

        // Get Tcl string command if applicable.
        if (command != null && command.length() > 0) {
            // Example: command "set", x mapped to 1, y to "a b" and z to null gives "set x = 1 y =
            // {a b} z = {}". An empty command is left out.
            buff.append(command).append(' ');
        }

        // Pairs appear in insertion order, each followed by a space that the trim below removes.
        for (Object key : this.params.keySet()) {
            buff.append(key).append(" = ").append(this.toString(params.get(key)))
                    .append(' ');
        }

        return buff.toString().trim();
    }

    /**
     * Get string value for the given object.
     * 
     * @param value
     *            The object to turn into a String.
     * @return String The string representation of the value - "{}" if value is
     *         null.
     */
    private String toString(Object value) {

        final StringBuffer buff = new StringBuffer();
        if (value != null) {
            // Each element is rendered and braced on its own, then the joined text is braced again
            // if needed. So {"a b", "c"} gives "{{a b} c}" and int[]{1, 2} gives "{1 2}".
            if (value.getClass().isArray()) {
                // If an array, create a Tcl list from it.
                int len = Array.getLength(value);
                for (int i = 0; i < len; i++) {
                    buff.append(toString(Array.get(value, i)));
                    if (i < len - 1) {
                        buff.append(' ');
                    }
                }
            } else if (value instanceof Boolean) {
                // Booleans are rendered as ON/OFF.
                buff.append(((Boolean) value).booleanValue() ? "ON" : "OFF");
            } else {
                // Convert to string...
                buff.append(value.toString());
            }
        }

        final String strValue = buff.toString();
        // Empty text becomes "{}", which tokenize reads back as null, so an empty string and null
        // both come back as null. The regex looks for whitespace, '[', '\\', '"' or '$'. A leading
        // brace is wrapped too, so "{x}" renders as "{{x}}" and the tokenizer strips only the
        // outer pair.
        if (buff.length() == 0 || strValue.matches(SPECIAL_CHAR_REGEX) ||
                strValue.charAt(0) == '{') {
            // If the string value is empty, contains special characters or
            // starts with a brace, surround it with curly braces.
            buff.insert(0, '{');
            buff.append('}');
        }

        return buff.toString();
    }

    /**
     * Returns true if the other object equals this object.
     * <p>
     * Note that comparisons on changed hash map objects are not guaranteed to
     * work safely.
     * <p>
     * 
     * @return If o is a TclParams object that is equivalent to this object.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof TclParams)) {
            return false;
        }

        // Command and map must both match; insertion order does not matter. Values compare with
        // their own equals, so array values compare by reference. Two lists holding equal but
        // separate arrays are therefore unequal.
        TclParams t = (TclParams) o;

        // Equals depends on the command string being equal,
        if (!this.command.equals(t.command)) {
            return false;
        }

        // and on the internal parameter lists being equal.
        if (!this.params.equals(t.params)) {
            return false;
        }

        return true;
    }

    /**
     * Returns hash code for the object, based on the TclParams' contained
     * command and parameter list.
     * 
     * @return Integer object hash code.
     */
    @Override
    public int hashCode() {
        int hash = 37;
        // Built from the same two fields as equals, so equal objects hash alike; overflow wraps
        // silently.
        hash += 17 * this.command.hashCode();
        hash += 17 * this.params.hashCode();
        return hash;
    }

    /**
     * Creates and returns a map instance of the type used internally by
     * the class. The current implementation returns a
     * <code>LinkedHashMap</code> instance.
     *
     * @return a map instance of the type used internally by the class.
     */
    private final Map createMap() {
        return new LinkedHashMap();
    }

    // ------ Serialization ------

    /** Serialize. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes only the command; the map is transient and is written by hand below.
        out.defaultWriteObject();

        // Write count of objects and push objects onto stream.
        out.writeInt(params.size());
        // Pairs go out in insertion order. Every key and value must be Serializable, or
        // writeObject throws NotSerializableException.
        for (Object key : params.keySet()) {
            Object objValue = params.get(key);
            out.writeObject(key);
            out.writeObject(objValue);
        }
    }

    /** Deserialize. */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Must mirror writeObject: command, then count, then key and value pairs.
        in.defaultReadObject();

        // Create the non-transient fields.
        params = createMap();
        // Default deserialization leaves transient fields unset, so the map and parser are
        // recreated before any pair is read.
        parser = DEFAULT_PARSER;

        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the key is read before its value, as
            // written.
            params.put(in.readObject(), in.readObject());
        }
    }

    // Private/static methods ...................................................

    /**
     * Creates a boolean array from the given array. A non-boolean array is
     * acceptable as long as its contents can be converted to a boolean.
     * 
     * @param array
     *            The array to convert
     * @return boolean[] an array of boolean-type values.
     * @throws IllegalArgumentException
     *             If array cannot be converted to a boolean type.
     */
    private static boolean[] arrayToBooleanArray(Object array)
            throws IllegalArgumentException {
        // Sanity check..
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("argument must be an array");
        }

        int len = Array.getLength(array);
        boolean ret[] = new boolean[len];
        for (int i = 0; i < len; i++) {
            // Each element goes through getBoolean, so a null element or unknown word throws
            // IllegalArgumentException.
            ret[i] = getBoolean(Array.get(array, i));
        }
        return ret;
    }

    /**
     * Creates an integer array from the given array. A non-integer array is
     * acceptable as long as its contents can be converted to an integer.
     * 
     * @param array
     *            The array to convert
     * @return integer[] an array of integer-type values.
     */
    private static int[] arrayToIntArray(Object array)
            throws NumberFormatException {

        // Sanity check..
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("argument must be an array");
        }

        int len = Array.getLength(array);
        int ret[] = new int[len];
        for (int i = 0; i < len; i++) {
            try {
                // Array.getInt works only on int, short, char and byte arrays. Any other array,
                // Integer[] or String[] included, throws and falls back to parsing the element's
                // text.
                ret[i] = Array.getInt(array, i);
            } catch (IllegalArgumentException iae) {
                // Not a primitive int, parse its string form.
                ret[i] = Integer.parseInt(String.valueOf(Array.get(array, i)));
            }
        }
        return ret;
    }

    /**
     * Creates a long integer array from the given array. A non-integer array is
     * acceptable as long as its contents can be converted to a long integer.
     * 
     * @param array
     *            The array to convert
     * @return long[] an array of long integer-type values.
     */
    private static long[] arrayToLongArray(Object array)
            throws NumberFormatException {

        // Sanity check..
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("argument must be an array");
        }

        int len = Array.getLength(array);
        long ret[] = new long[len];
        for (int i = 0; i < len; i++) {
            try {
                // Array.getLong widens from long, int, short, char and byte. Other arrays fall
                // back to parsing text, so a float element such as 1.5 fails.
                ret[i] = Array.getLong(array, i);
            } catch (IllegalArgumentException iae) {
                // Not a primitive long, parse its string form.
                ret[i] = Long.parseLong(String.valueOf(Array.get(array, i)));
            }
        }

        return ret;
    }

    /**
     * Creates a float array from the given array. A non-float array is
     * acceptable as long as its contents can be converted to a float.
     * 
     * @param array
     *            The array to convert
     * @return float[] an array of float-type values.
     */
    private static float[] arrayToFloatArray(Object array)
            throws NumberFormatException {

        // Sanity check..
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("argument must be an array");
        }

        int len = Array.getLength(array);
        float ret[] = new float[len];
        for (int i = 0; i < len; i++) {
            try {
                // Array.getFloat does not narrow a double[]; that goes through parsing, so 0.1
                // becomes 0.1f.
                ret[i] = Array.getFloat(array, i);
            } catch (IllegalArgumentException iae) {
                // Not a primitive float, parse its string form.
                ret[i] = Float.parseFloat(String.valueOf(Array.get(array, i)));
            }
        }
        return ret;
    }

    /**
     * Creates a double array from the given array. A non-double array is
     * acceptable as long as its contents can be converted to a double.
     * 
     * @param array
     *            The array to convert.
     * @return double[] an array of double-type values.
     */
    private static double[] arrayToDoubleArray(Object array)
            throws NumberFormatException {

        // Sanity check..
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("argument must be an array");
        }

        int len = Array.getLength(array);
        double ret[] = new double[len];
        for (int i = 0; i < len; i++) {
            try {
                // Array.getDouble accepts every numeric primitive and char; boolean and object
                // arrays are parsed from text.
                ret[i] = Array.getDouble(array, i);
            } catch (IllegalArgumentException iae) {
                // Not a primitive double, parse its string form.
                ret[i] = Double.parseDouble(String.valueOf(Array.get(array, i)));
            }
        }
        return ret;
    }

}

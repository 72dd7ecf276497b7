/*
 * Describes one field of a reflection-list header by its name, its type and its slot in the value
 * array for that type. The three private static FieldType objects act as type tags. Each factory
 * method attaches one of them, and the is* tests compare tags by reference, so a field's type is
 * fixed when it is created. equals treats two fields as the same only when name, type and slot
 * index all match.
 */
package rentarel.ssi.jdtrektools.refln;

/**
 * A single field in a reflection list header.
 * A reflection's fields are held in arrays, one per field type, so a header
 * field is represented by its type and its index into the array of that type.
 */
public class HeaderField {
    /**
     * The type tests use ==, so these three instances are the only valid tags; FieldType's private
     * constructor means only this class can make new ones.
     */
    private static final FieldType TYPE_INTEGER = new FieldType("Integer");
    private static final FieldType TYPE_FLOAT = new FieldType("Float");
    private static final FieldType TYPE_STRING = new FieldType("String");
    private final String name;
    private final FieldType type;
    private final int idx;

    public static HeaderField createIntField(String name, int idx) {
        return new HeaderField(name, TYPE_INTEGER, idx);
    }

    public static HeaderField createFloatField(String name, int idx) {
        return new HeaderField(name, TYPE_FLOAT, idx);
    }

    public static HeaderField createStringField(String name, int idx) {
        return new HeaderField(name, TYPE_STRING, idx);
    }

    /**
     * Kept private so that every instance gets one of the three tags through a factory method.
     */
    private HeaderField(String name, FieldType type, int idx) {
        this.name = name;
        this.type = type;
        this.idx = idx;
    }

    public final int getIdx() {
        return idx;
    }

    public final String getName() {
        return name;
    }

    public final boolean isInteger() {
        return type == TYPE_INTEGER;
    }

    public final boolean isFloat() {
        return type == TYPE_FLOAT;
    }

    public final boolean isString() {
        return type == TYPE_STRING;
    }

    /**
     * An int field and a float field both named "x" at index 0 are not equal, because their tags
     * differ; null or any non-HeaderField gives false.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof HeaderField)) {
            return false;
        }
        HeaderField hf = (HeaderField)o;
        return (idx == hf.idx) && name.equals(hf.name) && type == hf.type;
    }

    private static class FieldType {
        private final String name;

        private FieldType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }
    }
}

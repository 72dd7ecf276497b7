package rentarel.ssi.jdtrektools.refln;

import java.util.Comparator;

/**
 * A single reflection. All data that is translated from integers
 * (HKLs, twin ID) is stored as an integer; all data that is translated
 * from reals is stored as a float; all other data is stored as a string.
 */
public class Refln {
    /**
     * Each array is indexed by HeaderField.getIdx() of the matching type. Their lengths come from
     * the header's per-type field counts.
     */
    private final int[] intValues;
    private final float[] floatValues;
    private final String[] stringValues;

    /**
     * Keeps the given arrays without copying them.
     */
    Refln(int[] intValues, float[] floatValues, String[] stringValues) {
        this.intValues = intValues;
        this.floatValues = floatValues;
        this.stringValues = stringValues;
    }

    /**
     * Create a reflection that is a copy of the given reflection.
     */
    private Refln(Refln refln) {
        // The arrays are cloned so a derived reflection never changes the one it came from. A
        // shallow copy of the strings is enough because strings cannot be changed.
        this.intValues = refln.intValues.clone();
        this.floatValues = refln.floatValues.clone();
        this.stringValues = refln.stringValues.clone();
    }

    /**
     * Create a new reflection the same as this one with the given value
     * changed. The given field must be an integer field.
     */
    public Refln derive(HeaderField field, int newVal) {
        // Returns a new object rather than changing this one. A reflection already held in a
        // sorted set thus keeps its place.
        final Refln newRefln = new Refln(this);
        newRefln.intValues[field.getIdx()] = newVal;
        return newRefln;
    }

    /**
     * Create a new reflection the same as this one with the given value
     * changed. The given field must be a float field.
     */
    public Refln derive(HeaderField field, float newVal) {
        final Refln newRefln = new Refln(this);
        newRefln.floatValues[field.getIdx()] = newVal;
        return newRefln;
    }

    /**
     * Create a new reflection the same as this one with the given value
     * changed. The given field must be a string field.
     */
    public Refln derive(HeaderField field, String newVal) {
        final Refln newRefln = new Refln(this);
        newRefln.stringValues[field.getIdx()] = newVal;
        return newRefln;
    }

    /**
     * Boxes the value by field type for display. Returns null only if the field has none of the
     * three types, which the assert marks as unreachable.
     */
    public final Object getValue(HeaderField field) {
        Object rv = null;
        if (field.isInteger()) {
            rv = new Integer(intValues[field.getIdx()]);
        } else if (field.isFloat()) {
            rv = new Float(floatValues[field.getIdx()]);
        } else if (field.isString()) {
            rv = stringValues[field.getIdx()];
        } else {
            assert false;
        }
        return rv;
    }

    private final int getInt(int fieldIdx) {
        return intValues[fieldIdx];
    }

    public int getInt(HeaderField hf) {
        return intValues[hf.getIdx()];
    }

    private final float getFloat(int fieldIdx) {
        return floatValues[fieldIdx];
    }

    public float getFloat(HeaderField hf) {
        return floatValues[hf.getIdx()];
    }

    private final String getString(int fieldIdx) {
        return stringValues[fieldIdx];
    }

    public String getString(HeaderField hf) {
        return stringValues[hf.getIdx()];
    }

    public String toString() {
        final StringBuffer rv = new StringBuffer();
        for (int i = 0; i < intValues.length; i++) {
            rv.append(intValues[i]);
            rv.append(" ");
        }
        for (int i = 0; i < floatValues.length; i++) {
            rv.append(floatValues[i]);
            rv.append(" ");
        }
        for (int i = 0; i < stringValues.length; i++) {
            rv.append(stringValues[i]);
            rv.append(" ");
        }
        return rv.toString();
    }

    /**
     * Natural ordering over every value: all int fields in index order, then all floats, then all
     * strings, and the first difference decides. Both reflections must have the same field counts,
     * as the asserts check. A null string value throws NullPointerException here.
     */
    private int compareTo(Refln refln) {
        final Refln refln1 = this;
        final Refln refln2 = refln;
        assert refln1.intValues.length == refln2.intValues.length;
        assert refln1.floatValues.length == refln2.floatValues.length;
        assert refln1.stringValues.length == refln2.stringValues.length;
        // Example: ints (1, 2) against (1, 3) give -1 at index 1 before any float is looked at.
        for (int i = 0; i < refln1.intValues.length; i++) {
            int v1 = refln1.intValues[i];
            int v2 = refln2.intValues[i];
            if (v1 < v2) {
                return -1;
            } else if (v1 > v2) {
                return 1;
            }
        }
        for (int i = 0; i < refln1.floatValues.length; i++) {
            float v1 = refln1.floatValues[i];
            float v2 = refln2.floatValues[i];
            if (v1 < v2) {
                return -1;
            } else if (v1 > v2) {
                return 1;
            }
        }
        for (int i = 0; i < refln1.stringValues.length; i++) {
            String v1 = refln1.stringValues[i];
            String v2 = refln2.stringValues[i];
            int c = v1.compareTo(v2);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Create a comparator for the given field. This comparator will put the
     * lowest values in the field first.
     *
     * @param base if non-null, the base comparator to use if the reflections
     *             have the same value in the given field
     * @return the comparator, or null if <code>field</code> is null
     */
    public static Comparator createComparator(HeaderField field, Comparator base) {
        // A null field gives a null comparator, which callers treat as an unsorted list.
        if (field == null) {
            return null;
        }
        ReflnComparator rv = null;
        if (field.isInteger()) {
            rv = new ReflnComparatorInt(field, base);
        } else if (field.isFloat()) {
            rv = new ReflnComparatorFloat(field, base);
        } else if (field.isString()) {
            rv = new ReflnComparatorString(field, base);
        } else {
            assert false;
        }
        return rv;
    }

    /**
     * Builds a reflection whose every value sorts at or before any real value. subSet copies it
     * and overwrites only the sort field to make range bounds.
     */
    static Refln createLowestRefln(ReflnlistHeader header) {
        final int[] intValues = new int[header.getNumIntFields()];
        final float[] floatValues = new float[header.getNumFloatFields()];
        final String[] stringValues = new String[header.getNumStringFields()];
        for (int i = 0; i < intValues.length; i++) {
            intValues[i] = Integer.MIN_VALUE;
        }
        for (int i = 0; i < floatValues.length; i++) {
            // Float.MIN_VALUE is the smallest positive float, so the most negative finite float is
            // -Float.MAX_VALUE.
            floatValues[i] = -Float.MAX_VALUE;
        }
        for (int i = 0; i < stringValues.length; i++) {
            stringValues[i] = "";
        }
        return new Refln(intValues, floatValues, stringValues);
    }

    /**
     * A {@link java.util.Comparator} that compares two {@link rentarel.ssi.jdtrektools.refln.Refln}s
     * based on the value in a given field.
     */
    private abstract static class ReflnComparator implements Comparator {
        protected final int idx;
        private final HeaderField field;
        private final Comparator base;

        public ReflnComparator(HeaderField field, Comparator base) {
            this.idx = field.getIdx();
            this.field = field;
            this.base = base;
        }

        /**
         * Compare two {@link Refln}. The given field is considered first; if
         * the values in this field are not the same, the comparison ranking
         * is returned. If the values are equal and there is a base {@link Comparator},
         * the base is consulted; if there is no base, the comparison done is
         * first intVal, then floatVal, then stringVal.
         * <p/>
         * Subclasses should check the given Objects to ensure they are
         * {@link Refln}s before calling this.
         */
        public int compare(Object obj1, Object obj2) {
            // Reached only on a tie in this comparator's field. A base comparator decides the tie
            // alone. Without one, the full natural ordering decides, so two reflections are equal
            // only when every value matches, and a TreeSet keeps just one of them.
            if (base != null) {
                return base.compare(obj1, obj2);
            }
            final Refln refln1 = (Refln)obj1;
            final Refln refln2 = (Refln)obj2;
            return refln1.compareTo(refln2);
        }

        /**
         * The concrete subclass is not compared, but the field's type fixes which subclass
         * createComparator builds.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof ReflnComparator)) {
                return false;
            }
            ReflnComparator other = (ReflnComparator)o;
            if (!field.equals(other.field)) {
                return false;
            }
            // if both comparators are the same, they are equal
            if (base == other.base) {
                return true;
            }
            // if either is null but not both, can't be the same
            if (base == null || other.base == null) {
                return false;
            }
            return base.equals(other.base);
        }
    }

    /**
     * A {@link ReflnComparator} for the given field that compares the field
     * contents as strings.
     */
    private static class ReflnComparatorString extends ReflnComparator {
        public ReflnComparatorString(HeaderField field, Comparator base) {
            super(field, base);
        }

        public int compare(Object obj1, Object obj2) {
            assert obj1 instanceof Refln;
            assert obj2 instanceof Refln;
            final Refln refln1 = (Refln)obj1;
            final String str1 = refln1.getString(idx);
            final Refln refln2 = (Refln)obj2;
            final String str2 = refln2.getString(idx);
            int c = str1.compareTo(str2);
            if (c != 0) {
                return c;
            }
            return super.compare(obj1, obj2);
        }
    }

    /**
     * A {@link ReflnComparator} for the given field that compares the field
     * contents as floats.
     */
    private static class ReflnComparatorFloat extends ReflnComparator {
        public ReflnComparatorFloat(HeaderField field, Comparator base) {
            super(field, base);
        }

        public int compare(Object obj1, Object obj2) {
            assert obj1 instanceof Refln;
            assert obj2 instanceof Refln;
            final Refln refln1 = (Refln)obj1;
            final float val1 = refln1.getFloat(idx);
            final Refln refln2 = (Refln)obj2;
            final float val2 = refln2.getFloat(idx);
            // NaN is neither less nor greater than anything, and -0.0f equals 0.0f here, so both
            // cases fall through to the tie-break.
            if (val1 < val2) {
                return -1;
            } else if (val1 > val2) {
                return 1;
            }
            return super.compare(obj1, obj2);
        }
    }

    /**
     * A {@link ReflnComparator} for the given field that compares the field
     * contents as ints.
     */
    private static class ReflnComparatorInt extends ReflnComparator {
        public ReflnComparatorInt(HeaderField field, Comparator base) {
            super(field, base);
        }

        public int compare(Object obj1, Object obj2) {
            assert obj1 instanceof Refln;
            assert obj2 instanceof Refln;
            final Refln refln1 = (Refln)obj1;
            final int val1 = refln1.intValues[idx];
            final Refln refln2 = (Refln)obj2;
            final int val2 = refln2.intValues[idx];
            // Comparing with < and > avoids the overflow that subtraction would give, e.g.
            // Integer.MIN_VALUE - 1 wraps to a positive number.
            if (val1 < val2) {
                return -1;
            } else if (val1 > val2) {
                return 1;
            }
            return super.compare(obj1, obj2);
        }
    }
}

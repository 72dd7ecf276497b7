package rentarel.ssi.jdtrektools.refln;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import rentarel.ssi.jdtrektools.DtFormatException;

/**
 * A set of reflections, their header, and their sort order.
 */
public class Reflnlist {
    /**
     * Read-ahead buffer size for the parser.
     */
    private static final int PUSHBACK_BUF_SIZE = 1024;
    /**
     * A LinkedHashSet keeping insertion order when unsorted, otherwise a TreeSet over comparator.
     * For a subset it is a view on the parent's set.
     */
    private final Set reflns;
    private final Comparator comparator;
    private final HeaderField sortField;
    private final ReflnlistHeader header;
    /**
     * Template for subSet range bounds. Built in every constructor and shared with subsets.
     */
    private final Refln lowestRefln;

    /**
     * Create a new reflection list from a stream of input data.
     *
     * @param sortField null if there is no sort field
     */
    Reflnlist(InputStream is, String sortField, boolean reverse)
            throws DtFormatException, IOException {
        // The same pushback stream is passed to both parser calls. The parser may read ahead up to
        // PUSHBACK_BUF_SIZE bytes.
        final PushbackInputStream pis = new PushbackInputStream(
                new BufferedInputStream(is), PUSHBACK_BUF_SIZE);
        header = ReflnlistParser.readHeader(pis);
        // A null or unknown name gives a null field and so an unsorted list.
        final HeaderField field = header.getField(sortField);
        Comparator comp =
                field == null ? null : Refln.createComparator(field, null);
        // The whole comparator is wrapped, so tie-breaks are reversed too.
        if (reverse && comp != null) {
            comp = new ReverseComparator(comp);
        }
        this.comparator = comp;
        this.sortField = field;
        // The set must exist before reading, since it orders reflections as they are added. Under
        // a comparator, reflections comparing equal are kept only once.
        final Set reflSet = comp == null ? (Set)new LinkedHashSet()
                :
                (Set)new TreeSet(comp);
        this.reflns = reflSet;
        ReflnlistParser.readReflns(pis, header, reflns);
        lowestRefln = Refln.createLowestRefln(header);
    }

    /**
     * Create a new empty reflection list with the given header fields.
     */
    Reflnlist(ReflnlistHeader header, String sortField, boolean reverse) {
        this.header = header;
        final HeaderField field = header.getField(sortField);
        Comparator comp =
                field == null ? null : Refln.createComparator(field, null);
        if (reverse && comp != null) {
            comp = new ReverseComparator(comp);
        }
        this.comparator = comp;
        this.sortField = field;
        final Set reflSet = comp == null ? (Set)new LinkedHashSet()
                :
                (Set)new TreeSet(comp);
        this.reflns = reflSet;
        lowestRefln = Refln.createLowestRefln(header);
    }

    /**
     * Create a new reflection list from an existing reflection list and a
     * new sort field.
     *
     * @param base      cannot be null
     * @param sortField null if there is no sort field
     */
    Reflnlist(Reflnlist base, String sortField, boolean reverse) {
        this.header = base.getHeader();
        final HeaderField field = header.getField(sortField);
        // The old comparator becomes the tie-break for the new field. Example: re-sorting a list
        // sorted by nH by nK orders by nK, then by nH among equal nK.
        Comparator comp =
                field == null ? null : Refln.createComparator(field,
                                                              base.comparator);
        if (reverse && comp != null) {
            comp = new ReverseComparator(comp);
        }
        this.comparator = comp;
        this.sortField = field;
        final Set reflSet = comp == null ? (Set)new LinkedHashSet()
                :
                (Set)new TreeSet(comp);
        // Reflection objects are shared with base, not copied. Re-adding them sorts them by the
        // new comparator, and any that compare equal under it collapse to one.
        reflSet.addAll(Arrays.asList(base.toArray()));
        this.reflns = reflSet;
        lowestRefln = Refln.createLowestRefln(header);
    }

    /**
     * Shares header, sort field, comparator and lowestRefln with base. subReflns is a view on
     * base's set.
     */
    private Reflnlist(Reflnlist base, Set subReflns) {
        this.header = base.getHeader();
        this.sortField = base.getSortField();
        this.comparator = base.comparator;
        this.reflns = subReflns;
        this.lowestRefln = base.lowestRefln;
    }

    public String toString() {
        final StringBuffer rv = new StringBuffer();
        rv.append(header.toString());
        for (final Iterator i = reflns.iterator(); i.hasNext(); ) {
            final Refln refln = (Refln)i.next();
            rv.append(refln.toString());
            rv.append("\n");
        }
        return rv.toString();
    }

    public ReflnlistHeader getHeader() {
        return header;
    }

    public Iterator iterator() {
        return reflns.iterator();
    }

    public Refln[] toArray() {
        final Refln[] refln = new Refln[reflns.size()];
        return (Refln[])reflns.toArray(refln);
    }

    public HeaderField getSortField() {
        return sortField;
    }

    public void add(Refln refln) {
        reflns.add(refln);
    }

    public void remove(Refln refln) {
        reflns.remove(refln);
    }

    public boolean isEmpty() {
        return reflns.isEmpty();
    }

    /**
     * @return the number of reflections in this list
     */
    public int size() {
        return reflns.size();
    }

    /**
     * Create a subset of this (sorted) reflection list that includes only
     * the reflections with the configured sort field values between
     * <code>min</code> and <code>max</code>, including the <code>min</code>
     * element but not including the <code>max</code> element.
     * The reflection list that is returned is backed by this reflection list,
     * so changes to this reflection list are reflected in the returned
     * reflection list. The returned reflection list's {@link #remove(Refln)}
     * operation will remove the reflection from both itself and this list.
     * The {@link #add(Refln)} operation will throw an {@link IllegalArgumentException}
     * if <code>refln</code> is outside the configured range. For any other
     * operation, it will work exactly as it does for the corresponding backing
     * list.
     */
    public Reflnlist subSet(int min, int max) {
        // An unsorted list holds a LinkedHashSet, which has no range view.
        if (sortField == null) {
            throw new IllegalStateException("Cannot get a subset from an "
                    +
                    "unsorted reflection list");
        }
        // The overload used must match the sort field's type.
        assert sortField.isInteger();
        assert reflns instanceof SortedSet;
        assert lowestRefln != null;
        // Bounds are lowestRefln with only the sort field set. Example: sorted by nH with no base
        // comparator, subSet(1, 3) keeps reflections with nH 1 or 2. The bound for 1 ties on nH
        // and then sorts at or before every real reflection, and the bound for 3 does the same for
        // nH 3.
        final Refln minRefln = lowestRefln.derive(sortField, min);
        final Refln maxRefln = lowestRefln.derive(sortField, max);
        return subSet(minRefln, maxRefln);
    }

    /**
     * Create a subset of this (sorted) reflection list that includes only
     * the reflections with the configured sort field values between
     * <code>min</code> and <code>max</code>, including the <code>min</code>
     * element but not including the <code>max</code> element.
     * The reflection list that is returned is backed by this reflection list,
     * so changes to this reflection list are reflected in the returned
     * reflection list. The returned reflection list's {@link #remove(Refln)}
     * operation will remove the reflection from both itself and this list.
     * The {@link #add(Refln)} operation will throw an {@link IllegalArgumentException}
     * if <code>refln</code> is outside the configured range. For any other
     * operation, it will work exactly as it does for the corresponding backing
     * list.
     */
    public Reflnlist subSet(float min, float max) {
        if (sortField == null) {
            throw new IllegalStateException("Cannot get a subset from an "
                    +
                    "unsorted reflection list");
        }
        assert sortField.isFloat();
        assert reflns instanceof SortedSet;
        assert lowestRefln != null;
        final Refln minRefln = lowestRefln.derive(sortField, min);
        final Refln maxRefln = lowestRefln.derive(sortField, max);
        return subSet(minRefln, maxRefln);
    }

    /**
     * Create a subset of this (sorted) reflection list that includes only
     * the reflections with the configured sort field values between
     * <code>min</code> and <code>max</code>, including the <code>min</code>
     * element but not including the <code>max</code> element.
     * The reflection list that is returned is backed by this reflection list,
     * so changes to this reflection list are reflected in the returned
     * reflection list. The returned reflection list's {@link #remove(Refln)}
     * operation will remove the reflection from both itself and this list.
     * The {@link #add(Refln)} operation will throw an {@link IllegalArgumentException}
     * if <code>refln</code> is outside the configured range. For any other
     * operation, it will work exactly as it does for the corresponding backing
     * list.
     */
    public Reflnlist subSet(String min, String max) {
        if (sortField == null) {
            throw new IllegalStateException("Cannot get a subset from an "
                    +
                    "unsorted reflection list");
        }
        assert sortField.isString();
        assert reflns instanceof SortedSet;
        assert lowestRefln != null;
        final Refln minRefln = lowestRefln.derive(sortField, min);
        final Refln maxRefln = lowestRefln.derive(sortField, max);
        return subSet(minRefln, maxRefln);
    }

    private Reflnlist subSet(Refln min, Refln max) {
        // TreeSet.subSet throws IllegalArgumentException if min sorts after max under this list's
        // comparator. For a reverse-sorted list, the larger value sorts first, so the bounds are
        // swapped: the max bound sorts after all max values and the min bound after all min values.
        final SortedSet subset = comparator instanceof ReverseComparator
                ? ((SortedSet)reflns).subSet(max, min)
                : ((SortedSet)reflns).subSet(min, max);
        return new Reflnlist(this, subset);
    }

    /**
     * Read the given reflection list file and return an unsorted {@link Reflnlist}.
     * This does not close the stream.
     */
    public static Reflnlist create(InputStream is)
            throws IOException, DtFormatException {
        return createSorted(is, null);
    }

    /**
     * Read the given reflection list file and return a reflection list with the
     * reflections sorted by the given field name. This does not close the stream.
     * If <code>fieldName</code> is null, the reflection list will be unsorted.
     */
    public static Reflnlist createSorted(InputStream is, String fieldName)
            throws IOException, DtFormatException {
        return new Reflnlist(is, fieldName, false);
    }

    /**
     * Read the given reflection list file and return a reflection list with the
     * reflections sorted by the given field name in reverse order (e.g. a field
     * sorted in reverse order by the intensity would have the brightest
     * reflections first). This does not close the stream.
     * If <code>fieldName</code> is null, the reflection list will be unsorted.
     */
    public static Reflnlist createReverseSorted(InputStream is,
                                                String fieldName)
            throws IOException, DtFormatException {
        return new Reflnlist(is, fieldName, true);
    }

    /**
     * Copy the given reflection list and return an unsorted {@link Reflnlist}.
     */
    public static Reflnlist create(Reflnlist rl)
            throws IOException, DtFormatException {
        return createSorted(rl, null);
    }

    /**
     * Copy the given reflection list and return a reflection list with the
     * reflections sorted by the given field name.
     * If <code>fieldName</code> is null, the reflection list will be unsorted.
     */
    public static Reflnlist createSorted(Reflnlist rl, String fieldName)
            throws IOException, DtFormatException {
        return new Reflnlist(rl, fieldName, false);
    }

    /**
     * Copy the given reflection list and return a reflection list with the
     * reflections sorted by the given field name in reverse order (e.g. a field
     * sorted in reverse order by the intensity would have the brightest
     * reflections first).
     * If <code>fieldName</code> is null, the reflection list will be unsorted.
     */
    public static Reflnlist createReverseSorted(Reflnlist rl, String fieldName)
            throws IOException, DtFormatException {
        return new Reflnlist(rl, fieldName, true);
    }

    /**
     * Create a new Reflnlist with the given header fields with no reflections.
     */
    public static Reflnlist createNew(ReflnlistHeader header) {
        return createNewSorted(header, null);
    }

    /**
     * Create a new Reflnlist with the given header fields with no reflections,
     * sorted in forward order by the given field
     */
    public static Reflnlist createNewSorted(ReflnlistHeader header,
                                            String fieldName) {
        return new Reflnlist(header, fieldName, false);
    }

    /**
     * Create a new Reflnlist with the given header fields with no reflections,
     * sorted in reverse order by the given field
     */
    public static Reflnlist createNewReverseSorted(ReflnlistHeader header,
                                                   String fieldName) {
        return new Reflnlist(header, fieldName, true);
    }

    private static class ReverseComparator implements Comparator {
        private final Comparator c;

        public ReverseComparator(Comparator c) {
            this.c = c;
        }

        public int compare(Object o1, Object o2) {
            // The wrapped comparators return -1, 0, 1 or a String.compareTo difference. None of
            // these is Integer.MIN_VALUE, so negation always flips the sign.
            return -1 * c.compare(o1, o2);
        }
    }
}

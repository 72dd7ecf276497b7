/*
 * Parses, stores and combines sets of integers written as comma-separated numbers and inclusive
 * "a-b" ranges, such as "3-5,7,10". Every constructor turns its input into Sequence objects, sorts
 * them in a TreeSet and merges them with Sequence.union, except the private constructor when merge
 * is false. add and intersection build new instances rather than changing this one. toString
 * rebuilds the text from the stored sequences, and equals and hashCode compare that text. A static
 * block registers SeqPropertyEditor with the JavaBeans PropertyEditorManager so text fields can
 * edit values of this type.
 */
package rentarel.ssi.core.util;

import java.beans.PropertyEditorManager;

public final class SequenceString {

    /**
     * Accepts one or more comma-separated items, each an integer or a range of two integers, with
     * optional whitespace and minus signs, so "-7--5" is the range from -7 to -5; the ($) branch
     * also accepts the empty string.
     */
    public static final String SEQ_STRING = "("+"\\s*-?[0-9]+\\s*(-\\s*-?[0-9]+\\s*)?" +
                                            "(,\\s*-?[0-9]+\\s*(-\\s*-?[0-9]+\\s*)?)*)|($)";
    /**
     * Looser form for text that is still being typed: a valid prefix may end in a dangling "-" or
     * "," (for example "-3-5, 18,32-"), and a lone "-" also matches.
     */
    public static final String IN_PROCESS_SEQ_STRING = "("+"\\s*-?[0-9]+\\s*(-\\s*-?[0-9]+\\s*)?" +
                                                       "(,\\s*-?[0-9]+\\s*(-\\s*-?[0-9]+\\s*)?)*" +
                                                       "\\s*[-,]?-?\\s*)|-";
    static final String SEQ = "\\s*-?[0-9]+\\s*(-\\s*-?[0-9]+\\s*)?";
    static final String INT = "\\s*-?[0-9]+\\s*";
    static final java.util.regex.Pattern INT_PATTERN = java.util.regex.Pattern.compile("-?[0-9]+");
    static {
        PropertyEditorManager.registerEditor(SequenceString.class, SeqPropertyEditor.class);
    }
    /**
     * Fixed-size when built through Arrays.asList; only the (min, max) constructor stores a
     * growable LinkedList.
     */
    private final java.util.List/*<Sequence>*/ sequences;
    /**
     * Each line prints true when the pattern behaves as intended, because inputs that must fail
     * are compared with false.
     */
    public static void main(String[] args) {
        System.out.println("abc".matches(SEQ_STRING) == false);
        System.out.println("0".matches(SEQ_STRING));
        System.out.println("-3".matches(SEQ_STRING));
        System.out.println("-3a".matches(SEQ_STRING) == false);
        System.out.println("".matches(SEQ_STRING));
        System.out.println("-3-5".matches(SEQ_STRING));
        System.out.println("-3-5-".matches(SEQ_STRING) == false);
        System.out.println("-7--5".matches(SEQ_STRING));
        System.out.println("3-5".matches(SEQ_STRING));
        System.out.println("3-5,7-9".matches(SEQ_STRING));
        System.out.println("3-5,7,10, 13,\t42-43".matches(SEQ_STRING));
        System.out.println("a3-5".matches(SEQ_STRING) == false);
        System.out.println("-a3-5".matches(SEQ_STRING) == false);

        System.out.println("5,".matches(SEQ_STRING) == false);

        System.out.println("-".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3-".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3-5".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3-5,".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3-5, ".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3-5, 18".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3-5, 18,".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3-5, 18,32-".matches(IN_PROCESS_SEQ_STRING));
        System.out.println("-3-5, 18,32-,".matches(IN_PROCESS_SEQ_STRING) == false);
        System.out.println("-3-5, 18,32--".matches(IN_PROCESS_SEQ_STRING));


    }

    public static SequenceString valueOf(String string) throws IllegalArgumentException {
        return new SequenceString(string);
    }


    public SequenceString(final String string) throws IllegalArgumentException {
        // Validating the whole string first means each comma-separated token handed to Sequence
        // already has integer or range syntax.
        if (!string.matches(SEQ_STRING)) {
            throw new IllegalArgumentException(string + " is not a valid sequence");
        }
        // The empty string yields no tokens, so it produces an empty instance.
        final java.util.StringTokenizer tokens = new java.util.StringTokenizer(string, ",");


        // The TreeSet orders the pieces by Sequence's natural ordering and drops equal duplicates
        // before they are merged.
        final java.util.TreeSet/*<Sequence>*/ seqs = new java.util.TreeSet/*<Sequence>*/();
        while (tokens.hasMoreTokens()) {
            seqs.add(new Sequence(tokens.nextToken()));
        }
        sequences = java.util.Arrays.asList(Sequence.union((Sequence[])seqs.toArray(new Sequence[seqs.size()])));
    }

    /**
     * With merge false, the caller's array is kept in its given order without sorting or union;
     * intersection relies on this to keep what Sequence.intersection returns.
     */
    private SequenceString(Sequence[] seqs, boolean merge) throws IllegalArgumentException {
        if (seqs == null) { throw new IllegalArgumentException(); }
        if (merge) {
            final java.util.TreeSet/*<Sequence>*/ seqSet = new java.util.TreeSet/*<Sequence>*/();
            seqSet.addAll(java.util.Arrays.asList(seqs));
            sequences = java.util.Arrays.asList(Sequence.union((Sequence[])seqSet.toArray(new Sequence[seqSet.size()])));
        } else {
            sequences = java.util.Arrays.asList(seqs);
        }
    }

    public SequenceString(int min, int max) throws IllegalArgumentException {
        sequences = new java.util.LinkedList/*<Sequence>*/();
        sequences.add(new Sequence(min, max));
    }
    public SequenceString(final int[] values) throws IllegalArgumentException {
        if (values == null) { throw new IllegalArgumentException("values must not be null"); }
        final java.util.TreeSet/*<Sequence>*/ seqs = new java.util.TreeSet/*<Sequence>*/();
        for (int i=0; i<values.length; i++) {
            seqs.add(new Sequence(values[i], values[i]));
        }
        sequences = java.util.Arrays.asList(Sequence.union((Sequence[])seqs.toArray(new Sequence[seqs.size()])));
    }

    public SequenceString(Sequence[] seqs) {
        this(seqs, true);
    }

    /**
     * Joins both texts and parses them again, so the constructor's sort and union handle overlaps
     * between the two sets.
     */
    public SequenceString add(final SequenceString other) {
        if (this.isEmpty()) { return other; }
        if (other.isEmpty()) { return this; }
        String newString = this.toString() + ", " + other.toString();
        if (other.toString().length() == 0) {
            newString = this.toString();
        }
        return new SequenceString(newString);
    }
    /**
     * Two empty inputs, or one, give an instance parsed from "", which holds no sequences.
     */
    public SequenceString intersection(final SequenceString other) {
        if (isEmpty() || other.isEmpty()) {
            return new SequenceString("");
        }
        final Sequence[] seqs = (Sequence[])sequences.toArray(new Sequence[sequences.size()]);
        final Sequence[] otherSeqs = (Sequence[])other.sequences.toArray(new Sequence[other.sequences.size()]);
        return new SequenceString(Sequence.intersection(seqs, otherSeqs), false);
    }

    public final boolean contains(final int i) {
        final java.util.Iterator itr = sequences.iterator();
        while (itr.hasNext()) {
            final Sequence s = (Sequence)itr.next();
            if (s.contains(i)) { return true; }
        }
        return false;
    }
    /**
     * Returns true when combining with third does not raise the total count, meaning third adds no
     * integers this set lacks.
     */
    public final boolean contains(final SequenceString third) {
        long combinedLength = add(third).count();
        return (combinedLength <= count());

    }

    public Sequence[] toArray() {
        return (Sequence[])sequences.toArray(new Sequence[sequences.size()]);
    }
    public boolean isEmpty() {
        return sequences.isEmpty();
    }

    public java.util.Iterator iterator() {
        return sequences.iterator();
    }
    /**
     * Adds the counts of all sequences before the one holding item to item's index inside that
     * sequence; with sequences 1-3 and 10-12, indexOf(11) is 3 plus 11's index within 10-12.
     */
    public int indexOf(final int item) {
        if (!contains(item)) {
            return -1;
        } else {
            int idx = 0;
            for (int i=0; i<sequences.size(); i++) {
                final Sequence s = (Sequence)sequences.get(i);
                if (s.contains(item)) {
                    idx += s.indexOf(item);
                    break;
                } else {
                    idx += s.count();
                }
            }
            return idx;
        }
    }
    public int count() {
        int total = 0;
        final java.util.Iterator itr = sequences.iterator();
        while (itr.hasNext()) {
            final Sequence s = (Sequence) itr.next();
            total += s.count();
        }
        return total;
    }
    public String toString() {
        java.lang.StringBuffer buff = new java.lang.StringBuffer();
        for (java.util.Iterator itr = sequences.iterator(); itr.hasNext(); ) {
            buff.append(((Sequence) itr.next()).toString());
            if (itr.hasNext()) {
                buff.append(',');
            }
        }
        return buff.toString();
    }
    /**
     * Compares the rebuilt text, so two instances are equal when their stored sequences print the
     * same way; hashCode uses the same text to stay consistent.
     */
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof SequenceString)) { return false; }
        return this.toString().equals(obj.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }


    public static class SeqPropertyEditor
        extends rentarel.ssi.core.beans.StringPropertyEditor {
        protected void guiChanged() {
            // The flag blocks re-entry while setValue notifies listeners; if the text does not
            // parse, the constructor's IllegalArgumentException propagates after finally resets
            // the flag.
            if (!inModify) {
                inModify = true;
                try {
                    super.setValue(new SequenceString(textField.getText()));
                } finally {
                    inModify = false;
                }
            }
        }
    }
}

/*
 * Holds a reflection list's field names, grouped by type as integer, float and string, plus its
 * metadata lines, and builds HeaderField lookups by name and by position. The constructor walks
 * the int, float and string names in that order. Each field's own idx restarts at 0 for each type
 * and is its slot in Refln's array of that type, while the position key keeps counting across all
 * types. Refln sizes new reflections from the per-type counts, Reflnlist resolves sort fields by
 * name, and ReflnTableModel maps its rows to positions.
 */
package rentarel.ssi.jdtrektools.refln;

import java.util.HashMap;
import java.util.Map;

/**
 * The header information of a reflection list: the information that precedes
 * the list of reflection data. It contains a list of
 * header fields for each of the three types (integer, float, and string),
 * and possibly metadata.
 *
 */
public class ReflnlistHeader {
    private final String[] intNames;
    private final String[] floatNames;
    private final String[] stringNames;
    private final String[] metadata;
    private final Map fieldsByName;
    private final Map fieldsByIndex;

    public ReflnlistHeader(String[] intNames, String[] floatNames,
                           String[] stringNames, String[] metadata) {
        // The arrays are cloned so that later changes to the caller's arrays cannot alter this
        // header; getMetadata hands out a copy for the same reason.
        this.intNames = intNames.clone();
        this.floatNames = floatNames.clone();
        this.stringNames = stringNames.clone();
        this.metadata = metadata.clone();
        this.fieldsByName = new HashMap();
        this.fieldsByIndex = new HashMap();
        // For ints {nH,nK,nL}, floats {fIntensity} and strings {s}, nH gets position 0 and idx 0,
        // fIntensity gets position 3 and idx 0, and s gets position 4 and idx 0.
        int curIdx = 0;
        for (int i = 0; i < intNames.length; ++i) {
            String name = intNames[i];
            HeaderField field = HeaderField.createIntField(name, i);
            // A repeated name, within one type or across types, replaces the earlier entry here,
            // but each occurrence still gets its own position key.
            fieldsByName.put(name, field);
            fieldsByIndex.put(new Integer(curIdx++), field);
        }
        for (int i = 0; i < floatNames.length; ++i) {
            String name = floatNames[i];
            HeaderField field = HeaderField.createFloatField(name, i);
            fieldsByName.put(name, field);
            fieldsByIndex.put(new Integer(curIdx++), field);
        }
        for (int i = 0; i < stringNames.length; ++i) {
            String name = stringNames[i];
            HeaderField field = HeaderField.createStringField(name, i);
            fieldsByName.put(name, field);
            fieldsByIndex.put(new Integer(curIdx++), field);
        }
    }

    /**
     * Returns null for a name that is not in the header; Reflnlist treats a null result as having
     * no sort field.
     */
    public HeaderField getField(String name) {
        return (HeaderField)fieldsByName.get(name);
    }

    /**
     * idx is the position running across all types, from 0 to getNumFields()-1, which
     * ReflnTableModel uses as its row number; any other value returns null.
     */
    public HeaderField getField(int idx) {
        return (HeaderField)fieldsByIndex.get(new Integer(idx));
    }

    /**
     * @return the total number of fields in this header
     */
    public int getNumFields() {
        return getNumIntFields() + getNumFloatFields() + getNumStringFields();
    }

    public int getNumIntFields() {
        return intNames.length;
    }

    public int getNumFloatFields() {
        return floatNames.length;
    }

    public int getNumStringFields() {
        return stringNames.length;
    }

    public String[] getMetadata() {
        return metadata.clone();
    }

    /**
     * Writes the three counts on one line, then one name per line in int, float, string order; the
     * metadata is not written.
     */
    public String toString() {
        StringBuffer rv = new StringBuffer();
        rv.append(intNames.length + " " + floatNames.length + " "
                                   + stringNames.length + "\n");
        for (int i = 0; i < intNames.length; i++) {
            rv.append(intNames[i] + "\n");
        }
        for (int i = 0; i < floatNames.length; i++) {
            rv.append(floatNames[i] + "\n");
        }
        for (int i = 0; i < stringNames.length; i++) {
            rv.append(stringNames[i] + "\n");
        }
        return rv.toString();
    }
}
